/*
 * Draws a histogram as a bar chart on top of ValueAxis, holding a list of Bin ranges with counts
 * and painting one fixed-width bar per visible bin. updateBins is the central recompute step: it
 * empties the list, hands it to the subclass's computeBinWidth, recomputes the vertical maximum,
 * then recalculates and re-lays out the scroll panel. refreshChart, a handled zoom and dataChanged
 * all pass through it. Tooltips and cursor snapping look up the bin under a position with
 * findBinAt, which ignores empty bins. The HistogramController supplied at construction is both
 * the settings holder and the view, and it provides the log-scale toggle.
 */
package com.zendeno.frontend.chart;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.gui.toolbar.component.ToolbarButtonPanel;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.view.graph.chart.option.LogScaleToggle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

public abstract class HistogramChart<F extends ActiveViewHolder> extends ValueAxis<F> {
    private static final int DEFAULT_HEIGHT = 50;
    private static final int TOOLBAR_GAP = 10;
    protected static final int DEFAULT_BIN_WIDTH = 20;
    private static final int MIN_BAR_HEIGHT = 2;
    private static final Color BAR_COLOR =
            SwingUtils.createLightOrDarkColor(new Color(0x80, 0x00, 0x00));
    private static final Color SELECTED_BAR_COLOR =
            SwingUtils.createLightOrDarkColor(new Color(0xb4, 0x00, 0x00));
    private static final Color BAR_OUTLINE_COLOR =
            SwingUtils.createLightOrDarkColor(new Color(0x80, 0x80, 0x80));

    private List<Bin> bins = new ArrayList<>();
    /**
     * Vertical maximum reported by getMaxValue. It never drops below 10, so an empty or near-empty
     * histogram still gets a usable scale.
     */
    private long maxCount = 10;

    /**
     * Width of every bar in pixels, as returned by computeBinWidth. It is read by the painting,
     * tooltip and cursor-margin code.
     */
    private int binWidth;
    private JToggleButton logButton;

    protected HistogramChart(HistogramController<F, ?> view) {
        super(view);
    }

    public HistogramController<F, ?> getController() {
        // The cast holds because the constructor only accepts a HistogramController, which is
        // passed up as the settings holder.
        return (HistogramController<F, ?>) super.getSettingsHolder();
    }

    /**
     * Receives the bin list just after it was cleared, so any bins added here are the ones the
     * chart counts and paints. The return value becomes the bar width in pixels.
     */
    protected abstract int computeBinWidth(List<Bin> bins);

    protected abstract String getFirstLabel();

    protected abstract String getValueLabel();

    @Override
    protected void createComponents() {
        super.createComponents();
        LogScaleToggle logOption = getController().getOptions();
        // Requires the controller's toggle to exist already; HistogramController creates it in
        // initialize.
        logButton = createToggleButton(logOption);
        logButton.setText("log");
        ToolbarAction.setTooltip(logButton, logOption);
    }

    @Override
    protected boolean isLogScale() {
        return getController().isLogEnabled();
    }

    protected void refreshChart() {
        // Bins are rebuilt first so that maxCount, which getMaxValue returns, is current before
        // the scale and view are updated.
        updateBins();
        updateScale();
        updateView();
    }

    @Override
    protected boolean applyZoom(int modifiers, int clickCount) {
        boolean handled = super.applyZoom(modifiers, clickCount);
        // Bins are only rebuilt when the zoom actually changed, since the bars are laid out per
        // pixel.
        if (handled) {
            updateBins();
        }
        return handled;
    }

    @Override
    protected void dataChanged() {
        updateBins();
        getScrollPanel().repaintContent();
    }

    public void addControls(Box toolBar) {
        // Zoom buttons are added only when zooming is enabled, with a 5-pixel gap before
        // zoom-to-fit.
        if (isZoomEnabled()) {
            addComponent(getZoomInButton(), toolBar);
            addComponent(getZoomOutButton(), toolBar);
            toolBar.add(Box.createHorizontalStrut(5));
            addComponent(getZoomToFitButton(), toolBar);
        }
    }

    protected void addComponent(JComponent component, Box toolBar) {
        // The client property marks the component as a toolbar component.
        component.putClientProperty(ToolbarButtonPanel.TOOLBAR_COMPONENT_KEY, true);
        toolBar.add(component);
    }

    @Override
    protected String getUnitSuffix() {
        return "";
    }

    @Override
    protected int getBarHeight() {
        return DEFAULT_HEIGHT;
    }

    @Override
    public void exportData(PrintWriter printWriter, File dir) {
    }

    @Override
    protected JPanel createContentComponent() {
        return createLayoutPanel();
    }

    @Override
    protected boolean isBarChart() {
        return true;
    }

    @Override
    protected long createScrollPanel() {
        return TOOLBAR_GAP;
    }

    @Override
    protected long getMaxValue() {
        return maxCount;
    }

    @Override
    protected boolean isHoverEnabled() {
        return false;
    }

    @Override
    protected int getCursorMargin() {
        // One pixel wider than a bar.
        return binWidth + 1;
    }

    public JToggleButton getLogButton() {
        return logButton;
    }

    @Override
    public BookmarkBalloon createTooltip(int x, AbstractTimeRuler<?> owner) {
        Bin bin = findBinAt(x);
        if (bin == null) {
            return null;
        }
        JPanel panel = new JPanel(new MigLayout("insets 0"));
        panel.setOpaque(false);
        // halfWidth is half a bar converted to value units. For example, with binWidth 20 and 5
        // per pixel it is 50. Below 2 value units it truncates to 0, and the float division then
        // gives infinity or NaN, which times 0 makes binCenter 0.
        int halfWidth = (int) (binWidth * getValuePerPixel() / 2);
        // Rounds x to the nearest multiple of halfWidth. For example, x 130 with halfWidth 50
        // gives 2.6, which rounds to 3 and yields 150, shown as "150 ± 50" after formatting.
        int binCenter = (int) Math.round(1f * x / halfWidth) * halfWidth;
        JLabel label = new JLabel(zoomOutAt(binCenter) + " ± " + formatWithUnit(halfWidth));
        String firstLabel = getFirstLabel();
        // When the subclass has no first label, the range text stands alone on its line.
        if (firstLabel != null) {
            panel.add(new JLabel(firstLabel + ":"), "split");
        }
        panel.add(label, "wrap unrel");
        panel.add(new JLabel(getValueLabel() + ":"), "split");
        panel.add(new JLabel(String.valueOf(bin.count)), "wrap");
        return new BookmarkBalloon(panel);
    }

    @Override
    protected void addToolbarComponents(Box toolbar) {
        toolbar.add(new ToolbarButtonPanel(logButton, false));
        toolbar.add(Box.createHorizontalStrut(5));
        super.addToolbarComponents(toolbar);
    }

    @Override
    protected Point getSnappedPoint(Point mousePoint) {
        if (mousePoint == null) {
            return null;
        }
        // Maps the pixel to a value, snaps it to the middle of the bin there, and maps it back to
        // a pixel. The -1 result means no non-empty bin, so there is no snap point.
        int binStart = getBinCenter(pixelToValue(mousePoint.x));
        if (binStart < 0) {
            return null;
        }
        int x = valueToPixel(binStart);
        return new Point(x, mousePoint.y);
    }

    private int getBinCenter(int x) {
        Bin bin = findBinAt(x);
        if (bin == null) {
            return -1;
        }
        // Midpoint rounded half up. For example, start 100 and end 201 give 150.5, which becomes
        // 151.
        return (int) Math.round((bin.end + bin.start) / 2.0);
    }

    private Bin findBinAt(int x) {
        for (Bin bin : bins) {
            // Bins are half-open [start, end). The first non-empty bin in list order wins, so a
            // count of 0 is treated as no bin.
            if (x >= bin.start && x < bin.end && bin.count > 0) {
                return bin;
            }
        }
        return null;
    }

    @Override
    protected void paintExtras(Graphics2D g2, int x1, int x2, List<Runnable> postPaintTasks) {
        int lastBarMaxX = 0;
        for (Bin bin : bins) {
            // Bins entirely outside the visible value range x1..x2 are skipped.
            if (bin.end < x1 || bin.start > x2) {
                continue;
            }
            // Bars start at the bin's value converted to pixels, but always use binWidth rather
            // than the bin's end.
            int barX = (int) (bin.start / getValuePerPixel());
            int barW = binWidth;
            // a bar that would overlap the previous one starts at its right edge
            if (barX < lastBarMaxX) {
                // For example, if the previous bar ended at 40 and this one starts at 35 with
                // width 20, it becomes x 40 with width 15.
                barW -= lastBarMaxX - barX;
                barX = lastBarMaxX;
            }
            lastBarMaxX = barX + barW;
            int barY = valueToY(bin.count);
            int barH = getChartHeight() - barY;
            // A bar of zero height, such as a zero count at the baseline, is drawn 2 pixels tall
            // above the baseline so it stays visible.
            if (barH == 0) {
                barY -= MIN_BAR_HEIGHT;
                barH = MIN_BAR_HEIGHT;
            }
            Color oldColor = g2.getColor();
            int hoverX = getCursorValue();
            // The bar under the cursor is filled with the brighter selected color.
            boolean binSelected = hoverX >= barX && hoverX < barX + barW;
            g2.setColor(binSelected ? SELECTED_BAR_COLOR : BAR_COLOR);
            g2.fillRect(barX, barY, barW, barH);
            g2.setColor(BAR_OUTLINE_COLOR);
            g2.drawRect(barX, barY, barW, barH);
            // Restores the caller's color so later painting is unaffected.
            g2.setColor(oldColor);
        }
    }

    private void updateBins() {
        bins.clear();
        // computeBinWidth runs on the emptied list, and computeMaxCount then reads whatever it
        // added.
        binWidth = computeBinWidth(bins);
        computeMaxCount();
        recalculate();
        // The axis sizer is invalidated and the panel revalidated so the layout reflects the new
        // bins.
        getScrollPanel().getAxisSizer().invalidate();
        getScrollPanel().revalidate();
    }

    protected int getBinWidth() {
        return binWidth;
    }

    private void computeMaxCount() {
        // Resets to the floor of 10 before scanning. For example, counts 3 and 7 give 10, while
        // counts 3 and 42 give 42.
        maxCount = 10;
        for (HistogramChart.Bin bin : bins) {
            maxCount = Math.max(maxCount, bin.count);
        }
    }

    public boolean describeBin(int x, List<String> labelsAndValues) {
        // Here x is an index into the bin list, not a pixel. The scale of the default unit's base
        // unit is looked up before the bounds check, and a negative index makes bins.get throw.
        double displayMultiplier = (Double) getLevelScales().get(getDefaultUnit().getBaseUnit());
        if (x >= bins.size()) {
            return false;
        }
        Bin bin = bins.get(x);
        // The bin start is divided by that scale and rounded. For example, 2500 with a multiplier
        // of 1000 gives "3".
        labelsAndValues.add(String.valueOf(Math.round(bin.start / displayMultiplier)));
        labelsAndValues.add(String.valueOf(bin.count));
        return true;
    }

    @Override
    public ChartSettingsHolder getSettingsHolder() {
        return getController();
    }

    @Override
    public PopupChartPanel getView() {
        return getController();
    }

    /**
     * A value range with a count. Start and end are fixed by the constructor, while count is
     * public, begins at 0 and is set from outside.
     */
    public static class Bin {
        private long start;
        private long end;
        public long count;

        public Bin(long min, long max) {
            this.start = min;
            this.end = max;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        @Override
        public String toString() {
            return "Bin: start " + start + " end " + end + " count " + count;
        }
    }

}
