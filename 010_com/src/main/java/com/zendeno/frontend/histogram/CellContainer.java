/*
 * Adds interval selection and grid painting to a zoomable chart. Mouse drags on the canvas are
 * tracked in pixel coordinates and drawn as an XOR overlay while the drag lasts. On release,
 * xToValue turns both ends into values and addInterval merges the result into a list of intervals.
 * The controller's selection mode decides whether the selection listeners and button exist at all.
 * In single-interval mode each new drag or added interval first clears the old ones, and the
 * controller's clear-selection action is enabled or disabled as intervals are added, cleared or
 * replaced.
 */
package com.zendeno.frontend.histogram;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.zoom.ChartCanvas;
import com.welneria.framework.gui.zoom.CornerSpec;
import com.welneria.framework.gui.zoom.ZoomPanel;
import com.welneria.framework.gui.zoom.ZoomViewport;
import com.welneria.framework.util.ComparisonType;
import com.install4j.runtime.beans.LazyColor;
import com.zendeno.frontend.view.ProfileContext;
import com.zendeno.frontend.view.chart.filter.range.model.ChartData;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import util.LightOrDarkColor;

public abstract class CellContainer<F extends ProfileContext> extends ChartModel<F>
{
    public static final long DRAG_DELAY_MS = 10000L;
    protected static final int MIN_DRAG_PIXELS = 5;

    /**
     * The light variant is the given color XORed with white, so XOR-painting black over a white
     * pixel yields the given color: (196,255,196) ^ (255,255,255) = (59,0,59), and white ^
     * (59,0,59) gives back (196,255,196).
     */
    private static final Color DRAG_COLOR = createSelectionColor(new Color(196, 255, 196),
            new Color(0, 40, 0));
    private static final Color INTERVAL_COLOR = createSelectionColor(new Color(128, 255, 128),
            new Color(0, 60, 0));

    private SelectionInfoBar infoBar;

    private CellRendererBase renderer;

    /**
     * Values, not pixels. addInterval keeps the entries non-overlapping by merging, and
     * setIntervals replaces the list object itself.
     */
    private List<Interval> intervals = new ArrayList<>();

    /**
     * Canvas pixel x positions of the drag; shiftDrag moves both when the view scrolls mid-drag.
     */
    private int dragStartX;
    private int dragCurrentX;
    /**
     * Scroll offset at the last press or shift, used by shiftDrag to compute how far the view
     * moved.
     */
    private int pressScrollOffset;
    /**
     * Set on the first button-1 drag event and cleared on release; it gates both the overlay
     * painting and scroll compensation.
     */
    private boolean dragging;

    private JButton selectionButton;
    private Line2D scratchLine = new Line2D.Double();

    /**
     * The dark variant is XORed with the UIManager "control" color inside the supplier passed to
     * LazyColor, rather than with white.
     */
    private static LightOrDarkColor createSelectionColor(Color lightColor, Color darkColor)
    {
        return new LightOrDarkColor(xorColor(lightColor, Color.WHITE),
                new LazyColor(() -> xorColor(darkColor, UIManager.getColor("control"))));
    }

    private static Color xorColor(Color color1, Color color2)
    {
        return new Color(color1.getRGB() ^ color2.getRGB());
    }

    protected CellContainer(Panel<F, ?> controller)
    {
        super(controller);
    }

    protected abstract CellRendererBase createRenderer();
    protected abstract int getBaseHeight();
    protected abstract int getExtraHeight();

    /**
     * Nothing is drawn unless a grid is visible and both bounds are non-negative; the fine-grid
     * flag also turns on sub-ticks.
     */
    protected void paintTicks(Graphics2D g2, int min, int max, int baseLineY)
    {
        if ((isGridVisible() || isFineGridVisible()) && min > -1 && max > -1) {
            paintIntervalLines(g2, min, max, isFineGridVisible(), baseLineY);
        }
    }

    @Override
    protected void setupButton()
    {
        super.setupButton();

        // Without a selection mode the button stays null; fillButtonBox checks the same condition
        // before adding it.
        if (isSelectionEnabled()) {
            selectionButton = createButton(getController().getSelectionHelper());
        }
    }

    @Override
    public void onScrollChanged(int value)
    {
        // The renderer is null until createCornerSpec runs; its height is refreshed before the
        // base class handles the scroll.
        CellRendererBase renderer = getRenderer();
        if (renderer != null) {
            renderer.refreshHeight();
        }

        super.onScrollChanged(value);
    }

    @Override
    protected void installListeners()
    {
        super.installListeners();

        // The controller's action handler is attached to the inner panel whatever the selection
        // mode.
        ZoomPanel panel = getViewport().getInnerPanel();
        if (panel != null) {
            MouseAdapter actionHandler = getController().getActionHandler();
            if (actionHandler != null) {
                panel.addMouseListener(actionHandler);
                panel.addMouseMotionListener(actionHandler);
            }
        }

        if (isSelectionEnabled()) {
            ZoomViewport zoomViewport = getViewport();
            zoomViewport.getCanvas().setDragCondition(() -> !isLocked());
            // Scrolling during a drag shifts the stored pixel ends so the selection stays on the
            // same content.
            zoomViewport.addScrollListener(e -> {
                if (dragging) {
                    shiftDrag(e.getOffset());
                }
            });

            ChartCanvas chartCanvas = zoomViewport.getCanvas();
            chartCanvas.addMouseMotionListener(new MouseMotionAdapter()
            {
                @Override
                public void mouseDragged(MouseEvent e)
                {
                    int oldDragX;
                    // Only the first drag event with button 1 held starts a drag; it repaints from
                    // the press point, while later events repaint just the strip between the
                    // previous and new x.
                    if (!dragging && (e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) == MouseEvent.BUTTON1_DOWN_MASK) {
                        startDrag(true);
                        dragging = true;
                        oldDragX = dragStartX;
                    }
                    else {
                        oldDragX = dragCurrentX;
                    }

                    dragCurrentX = e.getX();
                    updateDragRect(oldDragX, dragCurrentX);
                }
            });
            chartCanvas.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    // An unmodified double left click clears all intervals if there are any; every
                    // other click goes to handleMouse, which does nothing here.
                    if (GuiUtils.isDoubleLeftClick(e) && e.getModifiersEx() == 0 &&
                            isSelectionEnabled() && !getIntervals().isEmpty()) {
                        clearIntervals(false);
                        getViewport().repaintChart();
                    }
                    else {
                        handleMouse(e);
                    }
                }

                @Override
                public void mousePressed(MouseEvent e)
                {
                    // Recorded on every press, even if no drag follows.
                    dragStartX = e.getX();
                    pressScrollOffset = getViewport().getScrollOffset();
                }

                @Override
                public void mouseReleased(MouseEvent e)
                {
                    if (dragging) {
                        // addInterval orders the two ends, so dragging right to left works the
                        // same; clearOverlay then removes the drag rectangle.
                        addInterval(xToValue(dragStartX), xToValue(dragCurrentX));
                        dragStartX = 0;
                        dragCurrentX = 0;
                        dragging = false;
                        getViewport().getCanvas().clearOverlay();
                    }
                }
            });
        }
    }

    protected void handleMouse(MouseEvent e)
    {
    }

    /**
     * Only single-interval mode discards earlier intervals; addInterval passes false because it
     * repaints the chart itself.
     */
    private void startDrag(boolean clearChart)
    {
        if (getSelectionMode() == Display.SelectionMode.SINGLE_INTERVAL) {
            clearIntervals(true);
            if (clearChart) {
                getViewport().repaintChart();
            }
        }
    }

    public Display<F, ?> getController()
    {
        // The panel passed to the constructor must be a Display, or this cast fails.
        return (Display<F, ?>) super.getPanel();
    }

    public void addInterval(int minX, int maxX)
    {
        startDrag(false);

        Interval interval;
        // Equal ends give a zero-width interval.
        if (minX < maxX) {
            interval = new Interval(minX, maxX);
        }
        else {
            interval = new Interval(maxX, minX);
        }

        List<Interval> intervals = getIntervals();
        // Each existing interval that overlaps the new one is merged into it and removed, so one
        // wide drag can absorb several earlier intervals.
        for (Iterator<Interval> iterator = intervals.iterator(); iterator.hasNext();) {
            Interval intv = iterator.next();
            if (interval.overlaps(intv)) {
                interval.merge(intv);
                iterator.remove();
            }
        }

        // The live list is modified, which after setIntervals is the caller's own list.
        intervals.add(interval);

        getViewport().repaintChart();

        getController().getSelectionHelper().setEnabled(true);
    }

    /**
     * Example: press at offset 100 with dragStartX 50, then a scroll to 130 gives dx 30 and
     * dragStartX 20. The repaint is queued on the event thread instead of run at once.
     */
    protected void shiftDrag(int newScrollOffset)
    {
        int dx = newScrollOffset - pressScrollOffset;
        dragStartX -= dx;
        dragCurrentX -= dx;

        pressScrollOffset = newScrollOffset;

        SwingUtilities.invokeLater(() -> updateDragRect(dragStartX, dragCurrentX));
    }

    /**
     * Repaints only the strip between the two x values, widened by one pixel on each side: from 40
     * to 60 gives x 39, width 22.
     */
    private void updateDragRect(int oldDragX, int currentDragX)
    {
        ChartCanvas chartCanvas = getViewport().getCanvas();
        chartCanvas.repaintArea(new Rectangle(Math.min(oldDragX, currentDragX) - 1, 0,
                Math.abs(currentDragX - oldDragX) + 2, chartCanvas.getHeight()));
    }

    @Override
    public void updateUI()
    {
        super.updateUI();

        if (renderer != null) {
            renderer.refresh();
        }
    }

    @Override
    protected CornerSpec createCornerSpec()
    {
        // The renderer is created here, so getRenderer returns null before layout asks for the
        // corner spec.
        renderer = createRenderer();
        return renderer;
    }

    protected CellRendererBase getRenderer()
    {
        return renderer;
    }

    @Override
    protected JComponent createCellComponent(int row, int column)
    {
        // The info bar fills row 1, column 2 and is null until this cell is built, so setInfoText
        // must not be called earlier.
        if (row == 1 && column == 2) {
            infoBar = createInfoBar();
            return infoBar;
        }
        else if (row == 3 && column == 2) {
            return new CornerFiller(true, false, false, true);
        }
        else if (row == 1 && column == 4) {
            return new CornerFiller(false, true, true, false);
        }
        else {
            return super.createCellComponent(row, column);
        }
    }

    protected SelectionInfoBar createInfoBar()
    {
        return new SelectionInfoBar(this);
    }

    public SelectionInfoBar getInfoBar()
    {
        return infoBar;
    }

    protected void setInfoText(String infoText)
    {
        infoBar.setText(infoText);
    }

    protected Line2D getScratchLine()
    {
        return scratchLine;
    }

    /**
     * Starts at min rounded down to a multiple of the step (min 1234, step 500 gives 1000, 1500,
     * …) and divides each value by time per pixel. A zero step returns early to avoid dividing by
     * zero and looping forever.
     */
    private void paintIntervalLines(Graphics2D g2, int min, int max, boolean label, int chartHeight)
    {
        final int tickStep = getMajorTickStep();
        if (tickStep == 0) {
            return;
        }

        for (int x = min - min % tickStep; x <= max; x += tickStep) {
            int px = (int) (x / getTimePerPixel());
            Color oldColor = g2.getColor();
            g2.setColor(gridColor);
            scratchLine.setLine(px, 0, px, chartHeight - 1);
            g2.draw(scratchLine);
            if (label) {
                paintSubTicks(g2, px, chartHeight);
            }
            // Restored per line because paintSubTicks switches to the fine grid color.
            g2.setColor(oldColor);
        }
    }

    private void paintSubTicks(Graphics2D g2, int x, int chartHeight)
    {
        int majorStep = getMajorTickStep();
        int minorStep = getMinorTickStep();

        if (isMinorTicksHidden() || minorStep == 0) {
            return;
        }
        g2.setColor(fineGridColor);

        double timePerPixel = getTimePerPixel();
        // Only paint subticks with 5 px min spacing
        if (minorStep / timePerPixel < 5) {
            return;
        }

        // Minor lines are drawn only between this major line and the next, at offsets of minorStep
        // converted to pixels.
        for (int t = minorStep; t < majorStep; t += minorStep) {
            int tx = x + (int) (t / timePerPixel);
            scratchLine.setLine(tx, 0, tx, chartHeight - 1);
            g2.draw(scratchLine);
        }
    }

    /**
     * Does not repaint; callers repaint afterwards.
     */
    public void clearIntervals(boolean pixelBased)
    {
        getIntervals().clear();
        getController().getSelectionHelper().setEnabled(false);
    }

    public JButton getSelectionButton()
    {
        return selectionButton;
    }

    public List<Interval> getIntervals()
    {
        return intervals;
    }

    public boolean hasIntervals()
    {
        return !getIntervals().isEmpty();
    }

    public void setIntervals(List<Interval> intervals)
    {
        this.intervals = intervals;
        getController().getSelectionHelper().setEnabled(!intervals.isEmpty());
    }

    public void selectUpToHere(int maxX)
    {
        // Adds only when the clicked value is positive.
        if (xToValue(maxX) > 0) {
            addInterval(0, xToValue(maxX));
        }
    }

    public void selectFromHere(int minX)
    {
        int min = xToValue(minX);
        int max = getMaxValue();
        // Adds only when the clicked value is below the chart's maximum value.
        if (min < max) {
            addInterval(min, max);
        }
    }

    protected boolean isSelectionEnabled()
    {
        return getSelectionMode() != Display.SelectionMode.NONE;
    }

    private Display.SelectionMode getSelectionMode()
    {
        return getController().getSelectionMode();
    }

    @Override
    protected void fillButtonBox(Box buttonBox)
    {
        super.fillButtonBox(buttonBox);

        if (isSelectionEnabled()) {
            buttonBox.add(Box.createHorizontalStrut(5));
            addButton(buttonBox);
        }
    }

    protected void addButton(Box buttonBox)
    {
        buttonBox.add(selectionButton);
    }

    @Override
    protected void paintOverlay(Graphics2D g2, int viewMin, int viewMax, List<Runnable> postPaintActions)
    {
        // Skipped while printing, so selections do not appear in printed output.
        if (isSelectionEnabled() && !isPrinting()) {
            paintIntervals(g2, viewMin, viewMax);
        }
    }

    private void paintIntervals(Graphics2D g2, int viewMin, int viewMax)
    {
        double timePerPx = getTimePerPixel();
        for (Interval interval : getIntervals()) {
            // Intervals entirely outside the visible value range are skipped.
            if (interval.getStart() <= viewMax && interval.getEnd() >= viewMin) {
                int minX = (int) (interval.getStart() / timePerPx);
                int maxX = (int) (interval.getEnd() / timePerPx);
                g2.setColor(Color.BLACK);
                g2.setXORMode(INTERVAL_COLOR);
                g2.fillRect(minX, 0, maxX - minX, getChartHeight());
            }
        }

        if (dragging) {
            g2.setColor(Color.BLACK);
            g2.setXORMode(DRAG_COLOR);
            // Drag ends go from pixel to value and back to pixel so the rectangle matches where
            // the interval will be drawn after release.
            int minX = (int) (xToValue(dragStartX) / timePerPx);
            int maxX = (int) (xToValue(dragCurrentX) / timePerPx);
            g2.fillRect(Math.min(minX, maxX), 0, Math.abs(maxX - minX), getChartHeight());
        }
    }

    public ChartData createRangeFilter(long min, long max, long maxValue)
    {
        long lastMinValue = min;
        // A negative minimum is clamped to 0.
        lastMinValue = Math.max(lastMinValue, 0);
        // The maximum is checked first: min -5, max 100 and maxValue 100 give
        // GREATER_THAN_OR_EQUAL from 0. Min 0 with max 50 gives LESS_THAN_OR_EQUAL 50, and min 10
        // with max 50 gives BETWEEN 10 and 50.
        if (max >= maxValue) {
            return new ChartData(ComparisonType.GREATER_THAN_OR_EQUAL, lastMinValue, Long.MAX_VALUE);
        }
        else if (lastMinValue == 0) {
            return new ChartData(ComparisonType.LESS_THAN_OR_EQUAL, 0L, max);
        }
        else {
            return new ChartData(ComparisonType.BETWEEN, lastMinValue, max);
        }
    }

    @Override
    public Panel getPanel()
    {
        return getController();
    }
}
