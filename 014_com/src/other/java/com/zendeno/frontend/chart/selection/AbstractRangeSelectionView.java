/*
 * Timeline chart panel that lets the user select value ranges by dragging on the canvas, and
 * paints tick lines and the selected intervals. A press records the start pixel and scroll
 * position; the first drag event starts a drag, clearing earlier intervals in single-interval
 * mode. Later drags repaint the swept strip, and scroll events shift the drag pixels so they stay
 * on the same values. On release, both ends are turned into values and added as an interval that
 * absorbs any overlapping ones. The selection mode and clear action come from the
 * IntervalSelectionController that serves as this panel's data model, and mode NONE turns all of
 * this off.
 */
package com.zendeno.frontend.chart.selection;

import com.welneria.framework.gui.scroll.Canvas;
import com.welneria.framework.gui.scroll.ScrollHeader;
import com.welneria.framework.gui.scroll.ScrollPanel;
import com.welneria.framework.gui.scroll.TooltipProvider;
import com.zendeno.frontend.views.ProfilerWindow;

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

/**
 * 支持以鼠标拖动选择区间的图表面板抽象基类。
 */
public abstract class AbstractRangeSelectionView<F extends ProfilerWindow> extends AbstractTimelinePanel<F> {

    protected static final int TICK_GAP = 5;

    /**
     * Both colors are XORed with white ahead of time because they are used as XOR-mode partners
     * for black fills in paintIntervals.
     */
    private static final Color SELECTION_XOR_COLOR = new Color(new Color(196, 255, 196).getRGB() ^ Color.WHITE.getRGB());
    private static final Color RANGE_XOR_COLOR = new Color(new Color(128, 255, 128).getRGB() ^ Color.WHITE.getRGB());

    private JLabel titleLabel;
    private JPanel labelPanel;
    private AbstractRulerRenderer axis;
    /**
     * Drag positions are canvas pixels; dragAnchorValue is the scroll position at the last press
     * or scroll adjustment.
     */
    private int dragStartX;
    private int dragCurrentX;
    private int dragAnchorValue;
    private boolean dragging;
    private List<Interval> intervals = new ArrayList<Interval>();
    private JButton clearButton;
    private Line2D lineShape = new Line2D.Double();

    protected AbstractRangeSelectionView(ChartHost<F, ?> model) {
        super(model);
    }

    protected abstract AbstractRulerRenderer createAxis();

    protected abstract int getLabelHeight();

    protected abstract int getMinimumWidth();

    /**
     * Ticks are painted only if at least one tick kind is enabled and both sizes are non-negative.
     */
    protected void paintSelection(Graphics2D g, int chartWidth, int usableHeight, int scrollCorrection) {

        boolean majorTicksOn = hasMajorTicks();
        boolean minorTicksOn = hasMinorTicks();
        if ((majorTicksOn || minorTicksOn) && chartWidth > -1 && usableHeight > -1) {
            paintTicks(g, chartWidth, usableHeight, minorTicksOn, scrollCorrection);
        }
    }

    /**
     * titleLabel must exist before any createCorner call, which adds it to the label panel.
     */
    @Override
    protected void createComponents() {
        titleLabel = new JLabel();

        super.createComponents();

        if (hasSelectionMode()) {
            clearButton = createButton(getSelectionController().getClearAction());
        }

    }

    @Override
    protected void installListeners() {
        super.installListeners();

        // The selection controller's mouse listener is installed on the header even when selection
        // is off, so header popups keep working.
        ScrollHeader header = getChartPane().getHeader();
        if (header != null) {
            MouseAdapter popupListener = getSelectionController().getMouseListener();
            if (popupListener != null) {
                header.addMouseListener(popupListener);
                header.addMouseMotionListener(popupListener);
            }
        }

        if (!hasSelectionMode()) {
            return;
        }

        ScrollPanel pane = getChartPane();
        pane.getCanvas().invalidateView();

        // A scroll during a drag would move the content under the pointer, so the drag pixels are
        // shifted to match.
        pane.addScrollListener((e) -> {
            if (dragging) {
                adjustForScroll(e.getPosition());
            }
        });

        Canvas canvas = pane.getCanvas();
        canvas.addMouseMotionListener(new MouseMotionAdapter() {

            @Override
            public void mouseDragged(MouseEvent e) {
                int lastX;
                // The first drag event after a press starts the drag, so a plain click never sets
                // dragging.
                if (!dragging) {
                    beginDrag(true);
                    dragging = true;
                    lastX = dragStartX;
                } else {
                    lastX = dragCurrentX;
                }
                dragCurrentX = e.getX();

                // 重新将此区域绘制，从最后一次扫描位置到当前扫描位置
                repaintDragRange(lastX, dragCurrentX);
            }
        });

        canvas.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                onIntervalClicked(e);
            }

            // Recording the scroll position here gives adjustForScroll its baseline for this drag.
            @Override
            public void mousePressed(MouseEvent e) {
                dragStartX = e.getX();
                dragAnchorValue = getChartPane().getScrollPosition();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // 对于简单点击(simple click)不起作用
                if (dragging) {
                    // Pixels are converted to values only now, so later scrolling does not move
                    // the stored interval.
                    addInterval(toValue(dragStartX), toValue(dragCurrentX));
                    // 初始化到零值
                    dragStartX = dragCurrentX = 0;
                    dragging = false;

                    getChartPane().getCanvas().revalidateView();
                }
            }
        });
    }

    protected void onIntervalClicked(MouseEvent e) {
    }

    /**
     * In single-interval mode each new drag or interval replaces the previous selection; the
     * refresh flag lets addInterval defer repainting until the new interval is in place.
     */
    private void beginDrag(boolean refresh) {
        if (getMode() == IntervalSelectionController.SelectionMode.SINGLE_INTERVAL) {
            clearIntervals();
            if (refresh) {
                getChartPane().refresh();
            }
        }
    }

    /**
     * Throws ClassCastException if the data model is not an IntervalSelectionController.
     */
    public IntervalSelectionController getSelectionController() {
        return (IntervalSelectionController) super.getDataModel();
    }

    public void addInterval(int start, int end) {

        beginDrag(false);

        // Ends are ordered first, so a right-to-left drag yields the same interval as a
        // left-to-right one.
        Interval newInterval;
        if (start < end) {
            newInterval = new Interval(start, end);
        } else {
            newInterval = new Interval(end, start);
        }

        // Every stored interval overlapping the new one is merged into it and removed, leaving one
        // combined entry.
        for (Iterator it = intervals.iterator(); it.hasNext();) {
            Interval interval = (Interval) it.next();
            if (newInterval.overlaps(interval)) {
                newInterval.mergeWith(interval);
                it.remove();
            }
        }

        intervals.add(newInterval);
        getChartPane().refresh();

        getSelectionController().getClearAction().setEnabled(true);
    }

    private void adjustForScroll(int scrollPosition) {
        // Example: anchor 100 and a new scroll position of 130 give delta 30, so a drag start at
        // pixel 200 becomes 170.
        int delta = scrollPosition - dragAnchorValue;
        dragStartX -= delta;
        dragCurrentX -= delta;
        dragAnchorValue = scrollPosition;
        SwingUtilities.invokeLater(() -> repaintDragRange(dragStartX, dragCurrentX));
    }

    private void repaintDragRange(int x1, int x2) {
        Canvas canvas = getChartPane().getCanvas();
        // Spans both x values with one extra pixel on each side and the canvas's full height.
        Rectangle rect = new Rectangle(Math.min(x1, x2) - 1, 0, Math.abs(x2 - x1) + 2,
                canvas.getHeight());
        canvas.scrollToRect(rect);
    }

    @Override
    protected TooltipProvider createBorderPainter() {
        // axis is assigned only here, and createCorner dereferences it, so this must run before
        // the labeled corner is created.
        axis = createAxis();
        return axis;
    }

    protected AbstractRulerRenderer getAxis() {
        return axis;
    }

    @Override
    protected JComponent createCorner(int horizontal, int vertical) {
        // Corner (1,2) holds the title label, padded to line up with the axis; corners (3,2) and
        // (1,4) get panels bordered on opposite sides.
        if (horizontal == 1 && vertical == 2) {
            labelPanel = new JPanel(new BorderLayout());
            labelPanel.setBackground(Color.WHITE);
            labelPanel.setBorder(BorderFactory.createEmptyBorder(0, axis.getPaddingStart(), 0, axis.getPaddingEnd()));
            labelPanel.add(titleLabel, BorderLayout.WEST);

            return labelPanel;
        } else if (horizontal == 3 && vertical == 2) {
            return new BorderedPanel(true, false, false, true);
        } else if (horizontal == 1 && vertical == 4) {
            return new BorderedPanel(false, true, true, false);
        } else {
            return super.createCorner(horizontal, vertical);
        }
    }

    protected void setLabelText(String text) {
        titleLabel.setText(text);
    }

    protected Line2D getLine() {
        return lineShape;
    }

    private void paintTicks(Graphics2D g, int chartWidth, int usableHeight, boolean shouldPaintMinor, int scrollCorrection) {
        int majorTickSpacing = getMajorTickSpacing();
        // A zero spacing would make the loop below never advance, so ticks are skipped.
        if (majorTickSpacing == 0) {
            return;
        }
        for (int value = chartWidth - chartWidth % majorTickSpacing; value <= usableHeight; value += majorTickSpacing) {
            int x = (int) ((double) value / getUnitsPerPixel());

            Color oldColor = g.getColor();
            g.setColor(GRAY);

            lineShape.setLine(x, 0, x, scrollCorrection - 1);
            g.draw(lineShape);

            if (shouldPaintMinor) {
                paintSubTicks(g, x, scrollCorrection);
            }
            // Restores the color here because paintSubTicks switches to light gray and does not
            // restore it.
            g.setColor(oldColor);
        }
    }

    private void paintSubTicks(Graphics2D g, int majorX, int scrollCorrection) {
        int majorSpacing = getMajorTickSpacing();
        int minorSpacing = getMinorTickSpacing();
        if (usesRawLabels() || minorSpacing == 0) {
            return;
        }

        g.setColor(LIGHT_GRAY);
        double unitsPerPixel = getUnitsPerPixel();
        // Minor ticks are dropped when they would be closer than TICK_GAP pixels; spacing 10 at 4
        // units per pixel gives 2.5 pixels, so nothing is drawn.
        if (minorSpacing / unitsPerPixel < TICK_GAP) {
            return;
        }
        // Draws the minor ticks between this major tick and the next, stopping before the next
        // major value.
        for (int value = minorSpacing; value < majorSpacing; value += minorSpacing) {
            int x = majorX + (int) ((double) value / unitsPerPixel);
            lineShape.setLine(x, 0, x, scrollCorrection - 1);
            g.draw(lineShape);
        }
    }

    public void clearIntervals() {
        intervals.clear();
        getSelectionController().getClearAction().setEnabled(false);
    }

    public JButton getClearButton() {
        return clearButton;
    }

    public List<Interval> getIntervals() {
        return intervals;
    }

    /**
     * The given list is stored itself, not copied, so later addInterval calls change the caller's
     * list.
     */
    public void setIntervals(List<Interval> intervals) {
        this.intervals = intervals;
        getSelectionController().getClearAction().setEnabled(intervals.size() > 0);
    }

    public void selectUpToHere(int mouseX) {
        // Nothing is selected when the pointer maps to a value at or before 0.
        if (toValue(mouseX) > 0) {
            addInterval(0, toValue(mouseX));
        }
    }

    public void selectFromHere(int mouseX) {
        // Selects from the pointer to the data length only if that range is non-empty.
        int start = toValue(mouseX);
        int end = getDataLength();
        if (start < end) {
            addInterval(start, end);
        }
    }

    private boolean hasSelectionMode() {
        return getMode() != IntervalSelectionController.SelectionMode.NONE;
    }

    private IntervalSelectionController.SelectionMode getMode() {
        return getSelectionController().getSelectionMode();
    }

    @Override
    protected Box createButtonBar() {
        Box buttonBox = super.createButtonBar();

        if (clearButton != null) {
            buttonBox.add(Box.createHorizontalStrut(5));
            buttonBox.add(clearButton);
        }

        return buttonBox;
    }

    @Override
    protected void paintContent(Graphics2D g, int chartWidth, int usableHeight, List<Runnable> overlayPainters) {
        if (hasSelectionMode()) {
            paintIntervals(g, chartWidth, usableHeight);
        }
    }

    private void paintIntervals(Graphics2D g, int chartWidth, int usableHeight) {
        double unitsPerPixel = getUnitsPerPixel();
        for (Iterator it = intervals.iterator(); it.hasNext();) {
            Interval interval = (Interval) it.next();

            if (interval.getStart() > usableHeight || interval.getEnd() < chartWidth) {
                continue;
            }

            int x1 = (int) ((double) interval.getStart() / unitsPerPixel);
            int x2 = (int) ((double) interval.getEnd() / unitsPerPixel);

            g.setColor(Color.BLACK);
            // XOR mode with black lets overlapping and repeated fills invert pixels instead of
            // covering the chart.
            g.setXORMode(RANGE_XOR_COLOR);
            g.fillRect(x1, 0, x2 - x1, getPanelHeight());
        }

        if (dragging) {
            g.setColor(Color.BLACK);
            g.setXORMode(SELECTION_XOR_COLOR);
            // The drag band uses min and abs, so it draws correctly in either drag direction.
            int x1 = (int) (toValue(dragStartX) / unitsPerPixel);
            int x2 = (int) (toValue(dragCurrentX) / unitsPerPixel);
            g.fillRect(Math.min(x1, x2), 0, Math.abs(x2 - x1), getPanelHeight());
        }
    }

    /**
     * Returns the same object as getSelectionController.
     */
    @Override
    public ChartHost getDataModel() {
        return getSelectionController();
    }

}
