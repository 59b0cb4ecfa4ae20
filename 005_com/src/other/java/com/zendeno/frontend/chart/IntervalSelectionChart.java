/*
 * Extends the time ruler with interval selection driven by the mouse. A press records the start
 * pixel and scroll offset, a left-button drag sets the dragging flag and repaints a strip,
 * scrolling during the drag shifts the stored pixels, and the release converts both ends to values
 * and adds an Interval merged with any overlapping ones. Selected intervals and the live drag band
 * are painted in XOR mode over the content. The settings holder's interval mode controls all of
 * this: NONE disables selection, and SINGLE_INTERVAL clears earlier intervals before a new one.
 * The class also supplies the axis renderer as column header, the corner panels, and the tick and
 * grid lines behind bars.
 */
package com.zendeno.frontend.chart;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.scroll.AxisSizer;
import com.welneria.framework.gui.scroll.PreferredSizeSource;
import com.welneria.framework.gui.scroll.ScrollPanel;
import com.welneria.framework.gui.scroll.ScrollViewport;
import com.welneria.framework.listener.RangeComparisonMode;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.filter.LongRange;
import com.install4j.runtime.beans.LazyColor;

import java.awt.BorderLayout;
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

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import util.LightOrDarkColor;

public abstract class IntervalSelectionChart<F extends ActiveViewHolder> extends AbstractTimeRuler<F> {
    public static final long DEFAULT_DELAY = 10000;
    protected static final int SELECTION_MARGIN = 5;

    private static final Color DRAG_COLOR =
        createSelectionColor(new Color(0xc4ffc4), new Color(0x002800));

    private static final Color INTERVAL_COLOR =
        createSelectionColor(new Color(0x80ff80), new Color(0x003c00));

    // the colors are used in XOR mode, so they are pre-combined with the background
    private static LightOrDarkColor createSelectionColor(Color lightColor, Color darkColor) {
        // The light variant is combined with white right away. The dark variant is wrapped in a
        // supplier around the UIManager "control" lookup.
        return new LightOrDarkColor(
            xorColor(lightColor, Color.WHITE),
            new LazyColor(() -> xorColor(darkColor, UIManager.getColor("control")))
        );
    }

    private static Color xorColor(Color c1, Color c2) {
        // XOR of the two RGB values; Color(int) makes the result opaque. For example, 0xc4ffc4 ^
        // 0xffffff = 0x3b003b, and filling black in XOR mode with that over white gives back
        // 0xc4ffc4.
        return new Color(c1.getRGB() ^ c2.getRGB());
    }

    private JLabel label;

    private JPanel panel;

    /**
     * Set by createColumnHeader. The corner panel's insets and setCursorX depend on it.
     */
    private ChartMargins axisRenderer;

    /**
     * Viewport pixel where the mouse was pressed. It is shifted when the view scrolls during a
     * drag.
     */
    private int dragStartX;
    /**
     * Latest dragged pixel. It is shifted by scrolling the same way.
     */
    private int dragCurrentX;
    /**
     * Scroll offset at the press, updated on each scroll during a drag so that only the change is
     * applied.
     */
    private int dragOffset;
    /**
     * True from the first left-button drag event until the release commits the interval.
     */
    private boolean dragging;

    private List<Interval> intervals = new ArrayList<>();
    private JButton clearButton;

    /**
     * A single line object reused by drawBars, drawGrid and callers of getScratchLine. Each use
     * sets the coordinates before drawing.
     */
    private Line2D scratchLine = new Line2D.Double();

    protected IntervalSelectionChart(PopupChartPanel<F, ?> view) {
        super(view);
    }

    protected abstract ChartMargins createAxisRenderer();

    protected abstract int getBarHeight();

    protected abstract int getMouseAdapter();

    protected void drawSelectionBars(Graphics2D g2, int xStart, int xEnd, int height) {
        // Bars are drawn only when ticks are shown and both ends are non-negative. Grid lines are
        // added only with major and minor ticks.
        if ((hasMajorTicks() || hasMajorAndMinorTicks()) && xStart > -1 && xEnd > -1) {
            drawBars(g2, xStart, xEnd, hasMajorAndMinorTicks(), height);
        }
    }

    @Override
    protected void createComponents() {
        // Created before super.createComponents so it already exists for createCornerComponent,
        // which puts it in the corner panel.
        label = new JLabel();
        super.createComponents();
        if (isSelectionEnabled()) {
            // The clear button exists only when selection is enabled, and only then does
            // addToolbarComponents add it.
            clearButton = createButton(getSettingsHolder().getClearAction());
        }
    }

    @Override
    public void setCursorX(int mouseX) {
        ChartMargins axis = getAxisRenderer();
        if (axis != null) {
            // The axis renderer is reset before the cursor moves.
            axis.reset();
        }
        super.setCursorX(mouseX);
    }

    @Override
    protected void installListeners() {
        super.installListeners();

        AxisSizer chartMargins = getScrollPanel().getAxisSizer();
        if (chartMargins != null) {
            // The settings holder's chart mouse listener is also attached to the axis sizer, when
            // both exist.
            MouseAdapter adapter = getSettingsHolder().getChartMouseListener();
            if (adapter != null) {
                chartMargins.addMouseListener(adapter);
                chartMargins.addMouseMotionListener(adapter);
            }
        }
        if (isSelectionEnabled()) {
            ScrollPanel scrollPanel = getScrollPanel();
            // The viewport may auto-scroll unless the chart disables it.
            scrollPanel.getViewport().setAutoScroll(() -> !isAutoScrollDisabled());
            scrollPanel.addScrollListener(e -> {
                // Scroll events shift the drag coordinates only while a selection is being
                // dragged.
                if (dragging) {
                    selectTickUnit(e.getOffset());
                }
            });
            ScrollViewport viewport = scrollPanel.getViewport();
            viewport.addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseDragged(MouseEvent e) {
                    int dragX;
                    // a drag with the left button starts a new selection
                    if (!dragging && (e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) == MouseEvent.BUTTON1_DOWN_MASK) {
                        // In single-interval mode, starting a new drag removes the previous
                        // selection.
                        clearSingleInterval(true);
                        dragging = true;
                        dragX = dragStartX;
                    } else {
                        // Later events repaint from the previous drag position to the new one, so
                        // only the changed strip is redrawn.
                        dragX = dragCurrentX;
                    }
                    dragCurrentX = e.getX();

                    updateSelectionRect(dragX, dragCurrentX);
                }
            });
            viewport.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A plain double click with existing intervals clears them all. Every other
                    // click goes to handleClick.
                    if (e.getClickCount() == 2
                        && e.getModifiersEx() == 0
                        && isSelectionEnabled()
                        && !getIntervals().isEmpty()) {

                        clearIntervals(false);
                        // Repainting is done here, since clearIntervals does not repaint.
                        getScrollPanel().repaintContent();
                    } else {
                        handleClick(e);
                    }
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    // Recorded for every press. Whether a selection starts is decided later in
                    // mouseDragged.
                    dragStartX = e.getX();
                    dragOffset = getScrollPanel().getScrollOffset();
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    if (dragging) {
                        // Both ends are converted from pixels to values; addInterval puts them in
                        // order.
                        addInterval(pixelToValue(dragStartX), pixelToValue(dragCurrentX));
                        dragStartX = 0;
                        dragCurrentX = 0;
                        dragging = false;
                        getScrollPanel().getViewport().repaintAll();
                    }
                }
            });
        }
    }

    protected void handleClick(MouseEvent e) {
    }

    private void clearSingleInterval(boolean repaint) {
        // Has no effect except in SINGLE_INTERVAL mode.
        if (getIntervalMode() == ChartSettingsHolder.IntervalMode.SINGLE_INTERVAL) {
            clearIntervals(true);
            if (repaint) {
                getScrollPanel().repaintContent();
            }
        }
    }

    public ChartSettingsHolder<F, ?> getSettingsHolder() {
        return (ChartSettingsHolder) super.getView();
    }

    public void addInterval(int minValue, int maxValue) {
        // In single-interval mode the list is emptied first, so it ends up holding only the new
        // interval.
        clearSingleInterval(false);
        Interval interval;
        // Reversed ends are swapped, so a right-to-left drag gives the same interval. Equal ends
        // take the else branch.
        if (minValue < maxValue) {
            interval = new Interval(minValue, maxValue);
        } else {
            interval = new Interval(maxValue, minValue);
        }
        List<Interval> intervals = getIntervals();
        Iterator<Interval> it = intervals.iterator();
        // merge all existing intervals that overlap the new one
        while (it.hasNext()) {
            Interval existingInterval = it.next();
            if (interval.overlaps(existingInterval)) {
                interval.merge(existingInterval);
                it.remove();
            }
        }
        // Every overlapping interval has been absorbed and removed, so the merged interval is
        // added once, at the end.
        intervals.add(interval);
        getScrollPanel().repaintContent();
        // Enables the clear action now that at least one interval exists.
        getSettingsHolder().getClearAction().setEnabled(true);
    }

    protected void selectTickUnit(int offsetX) {
        // For example, a press at offset 100 and a scroll to 130 give a delta of 30, so both drag
        // pixels move 30 left and stay on the same content.
        int deltaX = offsetX - dragOffset;
        dragStartX -= deltaX;
        dragCurrentX -= deltaX;
        dragOffset = offsetX;
        // The repaint of the shifted strip is deferred to the Swing event thread via invokeLater.
        SwingUtilities.invokeLater(() -> updateSelectionRect(dragStartX, dragCurrentX));
    }

    private void updateSelectionRect(int dragX1, int dragX2) {
        ScrollViewport viewport = getScrollPanel().getViewport();
        // The strip is widened by 1 pixel on each side. For example, x 25 and 40 repaint from x 24
        // with width 17 at full viewport height.
        viewport.repaintArea(new Rectangle(Math.min(dragX1, dragX2) - 1, 0,
                Math.abs(dragX2 - dragX1) + 2, viewport.getHeight()));
    }


    @Override
    protected PreferredSizeSource createColumnHeader() {
        // The renderer is kept in a field for the corner panel and setCursorX.
        return axisRenderer = createAxisRenderer();
    }

    protected ChartMargins getAxisRenderer() {
        return axisRenderer;
    }

    @Override
    protected JComponent createCornerComponent(int segmentRow, int segmentColumn) {
        // The corner at row 1, column 2 holds the label in an opaque panel. Its left and right
        // insets match the axis renderer so the label lines up with the axis.
        if (segmentRow == 1 && segmentColumn == 2) {
            panel = new JPanel(new BorderLayout()) {
                @Override
                public boolean isOpaque() {
                    return true;
                }
            };
            panel.setBackground(SwingUtils.getControlBackgroundColor());
            // Requires createColumnHeader to have run first.
            assert axisRenderer != null;
            panel.setBorder(BorderFactory.createEmptyBorder(
                    0, axisRenderer.getLeftInset(), 0, axisRenderer.getRightInset()));
            panel.add(label, BorderLayout.WEST);
            return panel;
        } else if (segmentRow == 3 && segmentColumn == 2) {
            return new RulerPaddingPanel(true, false, false, true);
        } else if (segmentRow == 1 && segmentColumn == 4) {
            return new RulerPaddingPanel(false, true, true, false);
        } else {
            return super.createCornerComponent(segmentRow, segmentColumn);
        }
    }

    protected void setLabelText(String text) {
        label.setText(text);
    }

    protected Line2D getScratchLine() {
        return scratchLine;
    }

    private void drawBars(Graphics2D g, int chartX1, int chartX2, boolean drawGrid, int barHeight) {
        int majorTickInterval = getMajorTickInterval();
        if (majorTickInterval == 0) {
            return;
        }

        // The loop starts at the multiple of majorTickInterval at or below chartX1. For example,
        // 1250 with interval 500 draws ticks at 1000, 1500 and so on up to chartX2.
        for (int i = chartX1 - (chartX1 % majorTickInterval); i <= chartX2; i += majorTickInterval) {
            // Values are turned into pixels by dividing by the value-per-pixel scale.
            int x = (int) (i / getValuePerPixel());

            Color oldColor = g.getColor();
            g.setColor(TICK_COLOR);
            scratchLine.setLine(x, 0, x, barHeight - 1);
            g.draw(scratchLine);
            if (drawGrid) {
                drawGrid(g, x, barHeight);
            }
            g.setColor(oldColor);
        }
    }

    private void drawGrid(Graphics2D g, int chartX, int height) {
        int majorTickInterval = getMajorTickInterval();
        int minorTickInterval = getMinorTickInterval();

        // No grid is drawn in compact scale or when there is no minor interval.
        if (isCompactScale() || minorTickInterval == 0) {
            return;
        }
        g.setColor(GRID_COLOR);
        double multiplier = getValuePerPixel();
        // skip grid lines that would be closer than 5 pixels
        if (minorTickInterval / multiplier < 5.0) {
            return;
        }
        // Only positions strictly between this major tick and the next get grid lines.
        for (int i = minorTickInterval; i < majorTickInterval; i += minorTickInterval) {
            int x = chartX + (int) (i / multiplier);
            scratchLine.setLine(x, 0, x, height - 1);
            g.draw(scratchLine);
        }
    }

    public void clearIntervals(boolean repaint) {
        // Empties the current list in place, which is also any list given to setIntervals. No
        // repaint happens here; callers repaint.
        getIntervals().clear();
        getSettingsHolder().getClearAction().setEnabled(false);
    }

    public JButton getClearButton() {
        return clearButton;
    }

    public List<Interval> getIntervals() {
        return intervals;
    }

    public boolean hasIntervals() {
        return !getIntervals().isEmpty();
    }

    public void setIntervals(List<Interval> intervals) {
        // The given list is kept by reference, so later adds and clears change it. A null list
        // throws at isEmpty.
        this.intervals = intervals;
        getSettingsHolder().getClearAction().setEnabled(!intervals.isEmpty());
    }

    public void selectFromStart(int x) {
        // Selects from value 0 to the value at x, but only when that value is positive.
        if (pixelToValue(x) > 0) {
            addInterval(0, pixelToValue(x));
        }
    }

    public void selectToEnd(int x) {
        int minValue = pixelToValue(x);
        int maxValue = getRangeEnd();
        // Selects from the value at x to the range end, but only when x lies before the end.
        if (minValue < maxValue) {
            addInterval(minValue, maxValue);
        }
    }

    protected boolean isSelectionEnabled() {
        return getIntervalMode() != ChartSettingsHolder.IntervalMode.NONE;
    }

    private ChartSettingsHolder.IntervalMode getIntervalMode() {
        return getSettingsHolder().getIntervalSelectionMode();
    }

    @Override
    protected void addToolbarComponents(Box toolBar) {
        super.addToolbarComponents(toolBar);
        if (isSelectionEnabled()) {
            toolBar.add(Box.createHorizontalStrut(5));
            addClearButton(toolBar);
        }
    }

    protected void addClearButton(Box toolBar) {
        toolBar.add(clearButton);
    }

    @Override
    protected void paintContent(Graphics2D g, int chartX1, int chartX2, List<Runnable> postPaintTasks) {
        // Selections are not painted in print mode or when selection is disabled.
        if (!isSelectionEnabled() || isPrintMode()) {
            return;
        }
        drawIntervals(g, chartX1, chartX2);
    }

    private void drawIntervals(Graphics2D g, int chartX1, int chartX2) {
        double m = getValuePerPixel();
        for (Interval interval : getIntervals()) {
            // chartX1 and chartX2 are values here. An interval is drawn when it overlaps that
            // range, including touching ends.
            if (interval.getStart() <= chartX2 && interval.getEnd() >= chartX1) {
                int x0 = (int) (interval.getStart() / m);
                int x1 = (int) (interval.getEnd() / m);

                g.setColor(Color.BLACK);
                g.setXORMode(INTERVAL_COLOR);
                g.fillRect(x0, 0, x1 - x0, getChartHeight());
            }
        }

        if (dragging) {
            g.setColor(Color.BLACK);
            g.setXORMode(DRAG_COLOR);

            // The drag ends are pixels, so they go through pixelToValue before being divided back
            // into chart pixels.
            int mouseX = (int) (pixelToValue(dragStartX) / m);
            int curX = (int) (pixelToValue(dragCurrentX) / m);
            g.fillRect(Math.min(mouseX, curX), 0, Math.abs(curX - mouseX), getChartHeight());
        }
    }

    public LongRange createFilter(long minValue, long maxValue, long totalValue) {
        // Negative minimums are clamped to 0. The end check comes first: (0, 100, 100) gives ">=
        // 0". (-5, 40, 100) gives "<= 40", and (20, 40, 100) gives between 20 and 40.
        long min = Math.max(minValue, 0);
        if (maxValue >= totalValue) {
            return new LongRange(RangeComparisonMode.GREATER_THAN_OR_EQUAL, min, Long.MAX_VALUE);
        } else if (min == 0) {
            return new LongRange(RangeComparisonMode.LESS_THAN_OR_EQUAL, 0, maxValue);
        } else {
            return new LongRange(RangeComparisonMode.BETWEEN, min, maxValue);
        }
    }

    @Override
    public PopupChartPanel getView() {
        return getSettingsHolder();
    }

}
