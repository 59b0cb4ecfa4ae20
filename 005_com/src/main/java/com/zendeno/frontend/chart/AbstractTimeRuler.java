/*
 * Horizontal time ruler for a chart panel: a zoomable panel that maps pixels to time columns
 * through the zoom scale, derives major and minor tick intervals from that scale, and paints
 * subclass content, a hover cursor and markers. updateBaseScale fills a per-unit scale map that
 * updateLayoutSize reads through selectTickUnit, so the map must hold every unit before tick sizes
 * are computed. Each paint runs paintContent, then the cursor line, then the runnables
 * paintContent queued, so those draw on top. Mouse moves set a snapped cursor point, repaint the
 * old and new cursor strips and show a balloon that suppresses the plain tooltip while it is
 * visible.
 */
package com.zendeno.frontend.chart;

import com.welneria.framework.gui.ColorSwatchIcon;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.scroll.CachedView;
import com.welneria.framework.gui.scroll.PreferredSizeSource;
import com.welneria.framework.gui.scroll.ReverseAxisSizer;
import com.welneria.framework.gui.scroll.ScrollViewport;
import com.welneria.framework.gui.scroll.ToolTipProvider;
import com.welneria.framework.gui.scroll.ZoomablePanel;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.zendeno.config.ConfigManager;
import com.zendeno.view.settings.TimelineViewSettings;
import com.zendeno.views.options.BookmarkType;
import com.zendeno.views.options.GridlineType;
import com.zendeno.core.model.TimelineMarker;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.display.AggregationChangeEvent;
import com.zendeno.frontend.d.display.AggregationListener;
import com.zendeno.frontend.view.display.chart.units.DurationUnit;
import com.zendeno.frontend.view.display.chart.units.ValueMode;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * F is the model type handed back by the view's getModel, exposed through getDataModel and
 * getCurrentModel.
 */
public abstract class AbstractTimeRuler<F extends ActiveViewHolder> extends ZoomablePanel implements ToolTipProvider,
                                                                                                    AggregationListener,
                                                                                                    PropertyChangeListener,
                                                                                                    SwingConstants {

    /**
     * Returned by getCursorValue when there is no cursor and by the default getExactZoomLevel.
     */
    protected static final int NO_VALUE = -1;

    /**
     * Divides the base scale for the lowest unit in updateBaseScale and converts offsets for
     * compact labels in zoomOutAt.
     */
    public static final double MILLIS_FACTOR = 1000.0;


    /**
     * Multiplying a natural logarithm by this gives its base-10 logarithm, used for the tick
     * exponent.
     */
    public static final double LOG10_RECIPROCAL = 1 / Math.log(10);
    public static final Color TICK_COLOR = new LightOrDarkColor(new Color(128, 128, 128),
        new Color(100, 100, 100));
    public static final Color GRID_COLOR = new LightOrDarkColor(new Color(196, 196, 196),
        new Color(80, 80, 80));
    public static final Color LABEL_COLOR = new LazyUiManagerColor("Label.foreground");

    /**
     * Smallest pixel distance aimed for between major ticks when updateLayoutSize picks the tick
     * exponent.
     */
    private static final int MIN_TICK_SPACING = 80;
    private static final Color CURSOR_COLOR = new Color(100, 180, 100);
    private static final BasicStroke CURSOR_STROKE = new BasicStroke(1f);
    /**
     * Horizontal pixel gap between the mouse and the tooltip balloon.
     */
    private static final int LABEL_OFFSET = 15;

    private int tickExponent;
    private int majorTickInterval;
    private int minorTickInterval;
    /**
     * Holds majorTickInterval divided by the scale, that is the pixel width of one major interval;
     * majorTickWidth is ten times it, and both serve as horizontal scroll increments.
     */
    private int minorTickWidth;
    private int majorTickWidth;
    private TimeAxisRenderer timeFormatter;
    private JPanel contentPanel;
    private JPanel scrollPanel;

    /**
     * Snapped mouse point in viewport coordinates, or null when no cursor is drawn; the default
     * getSnappedPoint returns null, so without an override no cursor appears.
     */
    private Point cursorPoint = null;
    private final PopupChartPanel<F, ?> view;
    private Map<DurationUnit, Double> scaleByLevel = new HashMap<>();
    /**
     * Reused on every paint: cleared first, filled by paintContent, run after the cursor.
     */
    private List<Runnable> deferredPaints = new ArrayList<>();
    /**
     * Balloon currently shown, or null; while set, getToolTipText returns null.
     */
    private BookmarkBalloon tooltip;

    protected AbstractTimeRuler(PopupChartPanel<F, ?> view) {
        this.view = view;
        initZoom();
    }

    /**
     * Worked example with the default zoom level -1: the base factor is 10^-1 = 0.1, the first
     * unit gets 0.1 / 1000 = 0.0001, the second 0.1, and each later unit the running product, so a
     * third unit with level factor 60 gets 6.0; the enum needs at least two constants.
     */
    @Override
    protected void updateBaseScale() {
        super.updateBaseScale();
        // The enum constants of the default value mode define the unit levels in declaration
        // order, lowest first; the cast requires them to be DurationUnit values.
        DurationUnit[] values = (DurationUnit[]) getDefaultUnit().getEnumClass().getEnumConstants();
        scaleByLevel.clear();
        double currentScaleFactor = Math.pow(10.0, getExactZoomLevel());
        scaleByLevel.put(values[0], currentScaleFactor / MILLIS_FACTOR);
        scaleByLevel.put(values[1], currentScaleFactor);
        for (int idx = 2; idx < values.length; idx++) {
            DurationUnit unit = values[idx];
            currentScaleFactor *= unit.getLevelFactor();
            scaleByLevel.put(unit, currentScaleFactor);
        }
    }

    /**
     * With the default zoom level of -1 this returns 1.
     */
    @Override
    protected int getBaseExponent() {
        return -getExactZoomLevel();
    }

    public int getExactZoomLevel() {
        return NO_VALUE;
    }

    public Map<DurationUnit, Double> getLevelScales() {
        return scaleByLevel;
    }

    /**
     * Only events whose source is this ruler's own view start a delayed update.
     */
    @Override
    public void changed(AggregationChangeEvent e) {
        if (e.getSource() == view) {
            startDelayedUpdate();
        } else {
            getZoomView().getTargetY();
        }
    }

    public PopupChartPanel<F, ?> getView() {
        return view;
    }

    public abstract void exportData(PrintWriter writer, File dir);

    protected abstract JPanel createContentComponent();

    /**
     * Paints columns col1 to col2 and may queue runnables in deferredPaints that run after the
     * cursor is drawn.
     */
    protected abstract void paintContent(Graphics2D g2, int col1, int col2, List<Runnable> deferredPaints);

    /**
     * Subtracted from marker positions in paintMarkers before converting them to pixels.
     */
    public abstract int getStartOffset();

    /**
     * Default gives -1 + 3 = 2; canZoomIn permits zooming in only while tickExponent is above this
     * limit.
     */
    protected int getTickLimit() {
        return getExactZoomLevel() + 3;
    }

    protected void onCursorSet(Point mousePoint) {
    }

    /**
     * Draws the cursor only when its column lies inside col1..col2; viewport is the line height,
     * and antialiasing, color and stroke are restored so later painting is unaffected.
     */
    protected void paintCursor(Graphics2D g2, int col1, int col2, int viewport) {
        if (cursorPoint != null) {
            int cursorCol = toPixel(cursorPoint.x);
            if (cursorCol >= col1 && cursorCol <= col2) {
                Object oldHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                Color oldColor = g2.getColor();
                Stroke oldStroke = g2.getStroke();
                g2.setColor(CURSOR_COLOR);
                g2.setStroke(CURSOR_STROKE);
                int x = toViewOffset(cursorPoint.x);
                g2.drawLine(x, 0, x, viewport);
                g2.setColor(oldColor);
                g2.setStroke(oldStroke);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
            }
        }
    }

    /**
     * Skipped unless both columns are non-negative; a marker at position 5000 with start offset
     * 1000 and scale 10 lands at x = 400, and each marker's own color and stroke are restored
     * after its line.
     */
    protected void paintMarkers(Graphics2D g2, int col1, int col2, int viewport) {
        if (col1 > -1 && col2 > -1) {
            Object oldHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            List<TimelineMarker> bs = getView().getDataSource().getItems(col1, col2);
            double stepSize = getScale();
            for (TimelineMarker b : bs) {
                int x = (int)((b.getPosition() - getStartOffset()) / stepSize);
                Color oldColor = g2.getColor();
                Stroke oldStroke = g2.getStroke();
                g2.setColor(b.getColor());
                g2.setStroke(b.getStroke());
                g2.drawLine(x, 0, x, viewport);
                g2.setColor(oldColor);
                g2.setStroke(oldStroke);
            }
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
        }
    }

    protected boolean hasMajorTicks() {
        // Settings are fetched again on each call, so the result follows the current gridline
        // choice.
        GridlineType showGridlines = view.createDataModel().getTimeGridlines();
        return showGridlines == GridlineType.MAJOR || showGridlines == GridlineType.MAJOR_AND_MINOR;
    }

    protected boolean hasMajorAndMinorTicks() {
        GridlineType showGridlines = view.createDataModel().getTimeGridlines();
        return showGridlines == GridlineType.MAJOR_AND_MINOR;
    }

    public boolean isTimeScaleMode() {
        BookmarkType bookmarks = view.createDataModel().getBookmarks();
        return bookmarks == BookmarkType.TIME_SCALE || bookmarks == BookmarkType.ENTIRE_VIEW;
    }

    protected boolean isEntireViewSelected() {
        // Unlike isEntireView, this also requires the view to have a data source.
        return view.getDataSource() != null && view.createDataModel().getBookmarks() == BookmarkType.ENTIRE_VIEW;
    }

    public boolean isEntireView() {
        return view.createDataModel().getBookmarks() == BookmarkType.ENTIRE_VIEW;
    }

    @Override
    public String getToolTipText(Point point) {
        // point.x is passed straight through as the view offset for the row label.
        return tooltip == null ? describeAt(point.x) : null;
    }

    private String describeAt(int viewOffset) {
        // Returns null when the view has no data source.
        ChartDataSource dataSource = view.getDataSource();
        return dataSource == null ? null : dataSource.getRowLabel(viewOffset);
    }

    @Override
    public int getUnitIncrement(int direction) {
        if (direction == SwingConstants.HORIZONTAL) {
            return minorTickWidth;
        }
        return super.getUnitIncrement(direction);
    }

    @Override
    public int getBlockIncrement(int direction) {
        if (direction == SwingConstants.HORIZONTAL) {
            return majorTickWidth;
        }
        return super.getBlockIncrement(direction);
    }

    /**
     * Locks the view for the whole paint; the graphics are shifted by the margin and the clip is
     * filled with the control background before content, cursor and deferred painting in that
     * order.
     */
    @Override
    public void paint(CachedView cachedView, Graphics2D g) {
        synchronized (view) {
            g.translate(getMargin(), 0);
            Rectangle clipBounds = g.getClipBounds();
            Color oldColor = g.getColor();
            g.setColor(SwingUtils.getControlBackgroundColor());
            g.fill(clipBounds);
            g.setColor(oldColor);

            // Unaligned bounds, so only the columns under the clip are painted.
            int col1 = getVisibleStart(clipBounds, false);
            int col2 = getVisibleEnd(clipBounds, false);

            deferredPaints.clear();
            paintContent(g, col1, col2, deferredPaints);

            paintCursor(g, col1, col2, getViewHeight());

            for (Runnable postPaint : deferredPaints) {
                postPaint.run();
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Registered for the "border" property in addListeners, so a border change recomputes the
        // layout sizes.
        updateLayoutSize();
    }

    public F getDataModel() {
        return view.getModel();
    }

    public String formatRange(int from, int to) {
        return timeFormatter.formatTime(from, to);
    }

    /**
     * Same result as formatRange(offset, 2).
     */
    public String zoomInAt(int offset) {
        return timeFormatter.formatTime(offset, 2);
    }

    @Override
    public boolean isFitToWindow() {
        // With an inactive model the ruler fits only when zooming is not allowed; otherwise the
        // saved scale-to-fit setting also turns it on.
        if (!getDataModel().isActive()) {
            return !isZoomAllowed();
        }
        return !isZoomAllowed() || view.createDataModel().isScaleToFit();
    }

    @Override
    public void setFitToWindow(boolean flag) {
        // Stores the flag in the view settings, saves the configuration asynchronously and records
        // this view's identifier as the active one.
        TimelineViewSettings settings = view.createDataModel();
        settings.setScaleToFit(flag);
        ConfigManager.getInstance().saveAsync();
        ConfigManager.getInstance().getProbeConfig().setActiveViewId(
            settings.getIdentifier());
    }

    /**
     * Rebuilds the real scroll panel.
     */
    public void rebuildScrollPanel() {
        // Relies on layoutPanel having set scrollPanel; revalidate makes the layout pick up the
        // new child.
        if (usesScrollPanel()) {
            contentPanel.remove(scrollPanel);
            contentPanel.add(scrollPanel = createScrollPanel(), BorderLayout.CENTER);
            contentPanel.revalidate();
        }
    }

    private JPanel createScrollPanel() {
        // the scroll pane sits in a transparent wrapper panel of its own
        JPanel scrollWrapper = new JPanel(new BorderLayout());
        scrollWrapper.setOpaque(false);
        // The numbers 21 and 30 are handed to ScrollPane unchanged.
        ScrollPane scrollPane = new ScrollPane(
            createContentComponent(), 21, 30);
        // Viewport, pane and wrapper are all transparent so the content panel background shows
        // through; placing the pane NORTH keeps it at its preferred height.
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setOpaque(false);
        scrollWrapper.add(scrollPane, BorderLayout.NORTH);
        return scrollWrapper;
    }

    public boolean isCompactScale() {
        return false;
    }

    public JPanel getContentPanel() {
        return contentPanel;
    }

    protected int getTickExponent() {
        return tickExponent;
    }

    protected int getMajorTickInterval() {
        return majorTickInterval;
    }

    protected int getMinorTickInterval() {
        return minorTickInterval;
    }

    /**
     * @param rc the clipping rectangle
     * @param aligned whether this should be aligned to the major ticks
     * @return the first column visible in the chart, never negative.
     */
    protected int getVisibleStart(Rectangle rc, boolean aligned) {
        // Computes the tick sizes lazily on first use, which also keeps the modulo below off a
        // zero interval.
        if (majorTickInterval == 0) {
            updateLayoutSize();
        }
        // Pixels become columns by multiplying with the scale, starting one pixel left of the
        // clip; rc.x = 101 at scale 10 gives 1000, aligned to an interval of 300 gives 900, and
        // rc.x = 0 yields a negative value that the max clamps to 0.
        int startCol = (int) ((rc.x - 1) * getScale());
        if (aligned) {
            startCol -= startCol % majorTickInterval;
        }
        return Math.max(0, startCol);
    }

    protected int getVisibleEnd(Rectangle rc, boolean aligned) {
        if (majorTickInterval == 0) {
            updateLayoutSize();
        }
        // One pixel past the right clip edge; with endCol 1050 and interval 100, alignment adds
        // the remainder to give 1100, then one more interval to 1200 while that stays below the
        // target size; the result is not clamped.
        int endCol = (int) ((rc.x + rc.width + 1) * getScale());
        if (aligned) {
            endCol += endCol % majorTickInterval;
            if (endCol + majorTickInterval < getTargetSize()) {
                // extend by one more major tick while still inside the target size
                endCol += majorTickInterval;
            }
        }
        return endCol;
    }

    @Override
    protected void createComponents() {
        // The formatter exists before the superclass builds its components, and createScrollCorner
        // returns it.
        timeFormatter = new TimeAxisRenderer(this);
        super.createComponents();
        this.contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBackground(SwingUtils.getControlBackgroundColor());
    }

    protected JPanel decorate(JPanel decorationPanel) {
        return decorationPanel;
    }

    protected TimeAxisRenderer getFormatter() {
        return timeFormatter;
    }

    @Override
    protected JComponent createCell(int row, int column) {
        // Only cell row 3, column 4 gets a padding panel with top and left borders; every other
        // cell stays empty.
        if (row == 3 && column == 4) {
            return new RulerPaddingPanel(true, true, false, false);
        }
        return null;
    }

    @Override
    protected void beforeLayout() {
        super.beforeLayout();
        if (view.isSeparatorVisible()) {
            // Adds a full-width, one-pixel-high separator when the view asks for one.
            add(SwingUtils.horizontalSeparator(), "growx, h 1");
        }
    }

    @Override
    protected void afterLayout() {
        super.afterLayout();
        // The content panel is filled before it is wrapped by decorate and added on a new row with
        // an unrelated gap.
        layoutPanel(contentPanel);
        add(decorate(contentPanel), "newline unrel, growx");
    }

    protected void layoutPanel(JPanel contentC) {
        if (usesScrollPanel()) {
            // Stores the new panel in scrollPanel, which rebuildScrollPanel later removes and
            // replaces.
            contentC.add(scrollPanel = createScrollPanel(), BorderLayout.CENTER);
        }
        contentC.add(createToolBar(), BorderLayout.EAST);
    }

    protected boolean usesScrollPanel() {
        return true;
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        addPropertyChangeListener("border", this);

        MouseListener popupMouseListener = view.getPopupMouseListener();
        // The view's popup mouse listener receives mouse events on the zoom viewport.
        getZoomView().getViewport().addMouseListener(popupMouseListener);
    }

    /**
     * A null mousePoint means no hover position; the old cursor strip is repainted to erase it,
     * any balloon is hidden, and then either the new cursor is drawn with its balloon or the whole
     * viewport is repainted.
     */
    @Override
    protected void setMousePoint(Point mousePoint) {
        super.setMousePoint(mousePoint);
        Point oldPoint = cursorPoint;
        cursorPoint = getSnappedPoint(mousePoint);
        if (oldPoint != null) {
            updateCursor(oldPoint);
        }
        if (tooltip != null) {
            tooltip.hide();
            tooltip = null;
        }
        if (cursorPoint != null) {
            // A non-null snapped point implies a mouse point, which showTooltip dereferences.
            assert mousePoint != null;
            updateCursor(cursorPoint);
            showTooltip(mousePoint);
        } else {
            getZoomView().getViewport().repaint();
        }
        // While showing with hover enabled, a present mouse triggers the onCursorSet hook and an
        // absent one clears the model's selection.
        if (isShowing() && isHoverEnabled()) {
            if (mousePoint != null) {
                onCursorSet(mousePoint);
            } else {
                clearSelection();
            }
        }
    }

    protected boolean isHoverEnabled() {
        return true;
    }

    /**
     * Requires cursorPoint to be set; the row label under the mouse is added to the balloon when
     * one exists.
     */
    protected void showTooltip(Point mousePoint) {
        tooltip = createTooltip(toPixel(cursorPoint.x), this);
        if (tooltip != null) {

            String hoverText = describeAt(toViewOffset(mousePoint.x));
            if (hoverText != null) {
                tooltip.addBookmark(hoverText);
            }

            ScrollViewport viewport = getZoomView().getViewport();
            Dimension size = tooltip.getPreferredSize();
            int width = size.width;
            int x;
            // Flips the balloon to the left when it would cross the right edge: viewport width
            // 500, mouse x 400, offset 15 and balloon width 120 give 535 >= 500, so x = min(385,
            // cursor x) with a LEFT arrow.
            if (mousePoint.x + LABEL_OFFSET + width >= viewport.getWidth()) {
                x = Math.min(mousePoint.x - LABEL_OFFSET, cursorPoint.x);
                tooltip.setArrowPosition(LEFT);
            } else {
                x = Math.max(mousePoint.x + LABEL_OFFSET, cursorPoint.x);
                tooltip.setArrowPosition(RIGHT);
            }
            int height = size.height;
            int halfHeight = height / 2;
            // Clamps y so the balloon's vertical center stays half its height inside the viewport:
            // height 40 in a 300-pixel viewport with mouse y 290 gives y = 280.
            int y = Math.max(halfHeight, Math.min(viewport.getHeight() - halfHeight, mousePoint.y));
            tooltip.show(viewport, x, y);
        }
    }

    protected Point getSnappedPoint(Point mousePoint) {
        return null;
    }

    public int getCursorValue() {
        if (cursorPoint == null) {
            return NO_VALUE;
        }
        return toViewOffset(cursorPoint.x);
    }

    /**
     * Repaints a strip 2 * getCursorMargin() wide around the point over the view height, plus a
     * two-pixel strip in the axis sizer when there is one.
     */
    private void updateCursor(Point oldPoint) {
        if (oldPoint != null) {
            getZoomView().getViewport().repaintRegion(new Rectangle(
                oldPoint.x - getCursorMargin(), 0, 2 * getCursorMargin(), getViewHeight()));
            ReverseAxisSizer axisSizer = getZoomView().getAxisSizer();
            if (axisSizer != null) {
                axisSizer.repaintRegion(new Rectangle(oldPoint.x - 1, 0, 2, axisSizer.getHeight()));
            }
        }
    }

    protected int getCursorMargin() {
        return 1;
    }


    /**
     * Default returns null, so showTooltip shows no balloon unless overridden.
     */
    public BookmarkBalloon createTooltip(int offset, AbstractTimeRuler ruler) {
        return null;
    }

    protected void clearSelection() {
        getDataModel().getSelectionModel().clear();
    }

    @Override
    public void onResized() {
        super.onResized();
        view.refresh();
    }

    @Override
    protected boolean canZoomIn() {
        return super.canZoomIn() && tickExponent > getTickLimit();
    }

    @Override
    protected void updateLayoutSize() {
        super.updateLayoutSize();
        // Scale f is columns per pixel; with f = 10, log10(800) + 1 = 3.90 truncates to 3, giving
        // a major interval of 1000 columns, that is 100 pixels; with f = 0.01, log10(0.8) + 1 =
        // 0.90 truncates to 0, giving an interval of 1.
        double f = getScale();
        // exponent of the major tick interval, keeping ticks at least MIN_TICK_SPACING pixels apart
        tickExponent = (int) (LOG10_RECIPROCAL * Math.log(MIN_TICK_SPACING * f) + 1);
        majorTickInterval = (int) Math.pow(10, tickExponent);

        int targetWidth = getZoomView().getViewport().getWidth();
        // In fit-to-window mode, an interval wider in pixels than a viewport of over 300 pixels is
        // cut to a tenth.
        if (isFitToWindow() && majorTickInterval / f > targetWidth && targetWidth > 300) {
            majorTickInterval /= 10;
            tickExponent--;
        }

        DurationUnit s = selectTickUnit(majorTickInterval);
        // The compound assignment casts the product back to int, truncating a fractional result.
        majorTickInterval *= s.getMajorTicksFraction();

        // Integer division, so a major interval below 10 gives a minor interval of 0.
        minorTickInterval = majorTickInterval / 10;

        minorTickWidth = (int) (majorTickInterval / f);
        majorTickWidth = (10 * minorTickWidth);
    }

    /**
     * Scans units from the highest level down and returns the first whose scale fits at least once
     * into delta; with scales 0.0001, 0.1 and 6.0, delta 1000 gives 1000 / 6 = 166, so the third
     * unit; when none fits, the lowest unit is returned.
     */
    private DurationUnit selectTickUnit(int delta) {
        DurationUnit[] values = (DurationUnit[]) getDefaultUnit().getEnumClass().getEnumConstants();
        DurationUnit selectedUnit = null;
        for (int idx = values.length - 1; idx >= 0; idx--) {
            selectedUnit = values[idx];
            double f = delta / scaleByLevel.get(selectedUnit).doubleValue();
            if ((int)f > 0) return selectedUnit;
        }
        return selectedUnit;
    }

    protected void addLegendEntry(String label, Color color, JPanel legendPanel) {
        legendPanel.add(new JLabel(new ColorSwatchIcon(color, ColorSwatchIcon.labelForeground)));
        legendPanel.add(new JLabel(label), getLabelConstraints());
    }

    protected String formatAt(Point position) {
        return zoomOutAt(toPixel(position.x));
    }

    public String zoomOutAt(int offset) {
        if (offset >= 0) {
            String label;
            if (isCompactScale()) {
                // Compact labels divide the offset by 1000, round and add one: offset 2499 rounds
                // to 2 and shows "3".
                long offsetMilliseconds = Math.round(offset / MILLIS_FACTOR);
                label = formatInteger((int) (offsetMilliseconds + 1));
            } else {
                // Otherwise the formatted time gets the data source's tooltip for the offset
                // appended in brackets, when there is one.
                label = timeFormatter.formatTime(offset, 2);
                ChartDataSource dataSource = view.getDataSource();
                if (dataSource != null) {
                    String tooltip = dataSource.getTooltip(offset);
                    if (tooltip != null) {
                        label += " [" + tooltip + ']';
                    }
                }
            }
            return label;
        } else {
            return null;
        }
    }

    public String formatWithUnit(int time) {
        StringBuffer stringBuffer = new StringBuffer();
        timeFormatter.appendDuration(stringBuffer, getDefaultUnit(), time, 2);
        return stringBuffer.toString();
    }

    protected String formatInteger(int number) {
        return String.valueOf(number);
    }

    /**
     * Its enum constants define the unit levels used by updateBaseScale and selectTickUnit.
     */
    public ValueMode getDefaultUnit() {
        return ValueMode.ELAPSED_TIME;
    }

    protected JPanel createLayoutPanel() {
        // MigLayout insets are top, left, bottom, right, so only the left side gets a related gap;
        // hidemode 3 lets hidden components take no space.
        JPanel rulerPanel = new JPanel(new MigLayout("insets 0 rel 0 0, hidemode 3", "[nogrid]"));
        rulerPanel.setOpaque(false);
        return rulerPanel;
    }

    protected String getLabelConstraints() {
        return "gapright unrel";
    }

    protected F getCurrentModel() {
        return view.getModel();
    }

    @Override
    protected boolean hasBorder() {
        return true;
    }

    @Override
    protected boolean isScrollEnabled() {
        return true;
    }

    @Override
    protected PreferredSizeSource createScrollCorner() {
        return getFormatter();
    }

}
