/*
 * Base panel for a horizontally scrolling chart: a ScrollPanel draws the data, and a bottom bar
 * holds a legend built by the subclass and three zoom buttons. The horizontal scale is kept in
 * data units per pixel. It comes from a discrete zoom level, where each level is the cube root of
 * ten, or in zoom-to-fit mode from the span stretched over the visible width. recomputeScale
 * derives content width, tick steps and scroll increments from span and scale, and recalculate
 * then repaints. Subclasses paint the data and handle hover, and they must call initComponents,
 * since the constructor only sets the span and the refresh timer.
 */
package com.zendeno.frontend.chart;

import com.app.core.PlatformInfo;
import com.app.ui.BorderPanel;
import com.app.ui.ButtonUtils;
import com.app.ui.ColorSwatchIcon;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.settings.AppServices;
import com.zendeno.frontend.view.SectionListener;
import com.zendeno.frontend.view.ViewEvent;
import com.nortatec.ContentView;
import com.nortatec.PreferredSizePainter;
import com.nortatec.ScrollPanel;
import com.nortatec.SizedView;
import com.nortatec.TooltipProvider;
import com.nortatec.ViewComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public abstract class TimeUnits<F extends GraphModel>
    extends JPanel
    implements PropertyChangeListener, SizedView, TooltipProvider, SwingConstants, SectionListener
{
    /**
     * Pixel gap kept at each end of the content: paintChart shifts drawing right by it, and the
     * content width adds it twice.
     */
    protected static final int MARGIN = 35;
    protected static final Dimension BUTTON_SIZE = new Dimension(24, 24);
    protected static final int NO_INDEX = -1;

    /**
     * The time constants are built from MIN_UNIT, the smallest data unit: SECOND is 1000 of them,
     * MINUTE is 60 seconds and HOUR is 60 minutes. GraphContext divides raw times by SECOND to get
     * seconds.
     */
    public static final double MIN_UNIT = Math.pow(10, -1);
    public static final double SECOND = 1000 * MIN_UNIT;
    public static final double MINUTE = 60 * SECOND;
    public static final double HOUR = 60 * MINUTE;
    public static final double THOUSAND = 1000d;

    /**
     * BASE is the scale at zoom level 0, and INV_LN10 turns a natural log into a base-10 log in
     * recomputeScale.
     */
    protected static final double BASE = Math.pow(10, 1);
    protected static final double INV_LN10 = 1 / Math.log(10);
    protected static final Color MID_GRAY = new Color(128, 128, 128);
    protected static final Color LIGHT_GRAY = new Color(196, 196, 196);

    /**
     * Cap on the content width in pixels; recomputeScale raises the minimum zoom level until span
     * divided by scale falls below it.
     */
    private static final int MAX_TICKS = Integer.MAX_VALUE / 1000; 
    /**
     * With scale s, the major step is the power of ten from log10(80 s) + 1, so scale 10 gives
     * 1000 units, which is 100 pixels.
     */
    private static final int TARGET_TICKS = 80;
    // Three zoom levels per decade
    private static final double STEP_FACTOR = Math.pow(10, 1f / 3);

    // The total width and height of the chart area in pixels
    private int height;
    private int width;

    // The time span which corresponds to the chart width
    private int span;

    // The scale (data units per pixel)
    private double scale = BASE;

    // The current zoom level (0 = BASE scale, 1 = BASE * STEP_FACTOR scale, etc.)
    private int zoomLevel = 0;

    // The lowest allowed zoom level
    private int minZoomLevel = Integer.MIN_VALUE;

    // Power of ten of the major step
    private int decimalPlaces;

    // The data units between major ticks
    private int majorStep;

    private int minorStep;

    // The pixels between major ticks
    private int stepPixels;

    // The block scroll increment in pixels
    private int blockUnit;

    private TimeRuler labelFormatter;
    private JButton zoomInButton, zoomOutButton, fitButton;
    private ScrollPanel chartComponent;
    private JPanel buttonPanel;
    private Box centerComponent;
    /**
     * Last mouse position with the view offset subtracted, or null after the mouse leaves;
     * refreshView adds the current offset back to re-run hover after a zoom or refit.
     */
    private Point hoverPoint = null;
    private Timer refreshTimer;
    private final GraphView<F, ?> graphView;

    public TimeUnits(GraphView<F, ?> graphView) {
        this.graphView = graphView;
        span = getMaxSpan();
        // One-shot 100 ms timer: calling start while it is already pending adds no second refresh,
        // so a burst of graph view events collapses into one refreshAll.
        refreshTimer = new Timer(100, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        chartComponent.refreshAll();
                    }
                });
            }
        });
        refreshTimer.setRepeats(false);
    }

    /**
     * Events from this chart's own graph view go through the coalescing timer, and any other
     * source repaints at once.
     */
    public void onChange(ViewEvent event) {
        if (event.getSource() == graphView) {
            scheduleRefresh();
        }
        else {
            chartComponent.refreshAll();
        }
    }

    public GraphView getModel() {
        return graphView;
    }

    public abstract void exportHtml(PrintWriter pw, File image);
    protected abstract Box createLegend();
    protected abstract int getMaxSpan();
    protected abstract int getMaxDecimals();
    protected abstract boolean isAutoScaled();
    protected abstract boolean isTimeBased();
    protected abstract boolean isFixedScale();
    protected abstract boolean isEditable();
    protected abstract void paintData(Graphics2D g, int start, int stop);
    protected abstract boolean hasData();
    protected abstract void updateHover(Point p);
    protected abstract int getLimit();

    public String getTooltipText(Point p) {
        BookmarkController controller = graphView.getBookmarks();
        return controller == null ? null : controller.getLabel(p.x);
    }

    public Dimension getContentSize() {
        return new Dimension(width, height);
    }

    /**
     * A horizontal unit scroll moves one major tick's width in pixels, and a block scroll moves
     * ten of them; the vertical amounts are fixed.
     */
    public int getScrollUnit(int orientation) {
        return orientation == HORIZONTAL ? stepPixels : 10;
    }

    public int getBlockUnit(int orientation) {
        return orientation == HORIZONTAL ? blockUnit : 100;
    }

    /**
     * Only the width follows the viewport, and only while zoom-to-fit is on; the height is never
     * taken, since isFitHeight is always false.
     */
    public void setContentSize(int width, int height) {
        if (isFitWidth()) {
            this.width = width;
        }
        if (isFitHeight()) {
            this.height = height;
        }
    }

    public boolean isFitWidth() {
        return isZoomEnabled();
    }

    public boolean isFitHeight() {
        return false;
    }

    public BufferedImage getSnapshot() {
        return chartComponent.snapshot();
    }

    /**
     * Holds the graph view's monitor while painting, so code that also synchronizes on it cannot
     * change the data mid-paint. After the MARGIN shift, the clip is blanked white and turned into
     * the data range to draw.
     */
    public void paintChart(ViewComponent comp, Graphics2D g) {
        synchronized (graphView) {
            g.translate(MARGIN, 0);
            Rectangle clip = g.getClipBounds();
            Color color = g.getColor();
            g.setColor(Color.white);
            g.fill(clip);
            g.setColor(color);
            paintData(g, getDataStart(clip, false), getDataEnd(clip, false));
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Called when the border changes
        recomputeScale();
    }

    public F getDataSet() {
        return graphView.getDataSet();
    }

    public void scheduleRefresh() {
        refreshTimer.start();
    }

    public int getSpan() {
        return span;
    }

    /**
     * Spans below getMaxSpan() are ignored apart from refreshing the reset action. In fit mode the
     * span is stretched over the viewport minus both margins: span 10000 in a 570-pixel viewport
     * gives scale 10000 / 500 = 20. A zero span, or a viewport of 70 pixels or less, falls back to
     * BASE.
     */
    public void setSpan(int span) {
        if (span >= getMaxSpan()) {
            this.span = span;

            int visibleWidth = chartComponent.getViewport().getWidth();

            // Adjust the component width
            if (isZoomEnabled()) {
                width = visibleWidth;
                // Fit the span into the visible width
                if (span > 0 && visibleWidth > MARGIN * 2) {
                    scale = 1d * span / (width - MARGIN * 2);
                }
                else {
                    scale = BASE;
                }
            }

            recalculate();
            chartComponent.resetBars();
        }
        graphView.getZoomResetAction().refresh();
    }

    /**
     * Re-runs setSpan with the current span so the scale tracks a changed viewport width; a span
     * of zero or less is left alone.
     */
    public void refitSpan() {
        if (span > 0) {
            setSpan(span);
        }
    }

    /**
     * Clears the minimum level first, so recomputeScale may set a new one for the full span.
     */
    public void resetZoom() {
        minZoomLevel = Integer.MIN_VALUE;
        setZoomLevel(zoomLevel);
        setSpan(getMaxSpan());
        recalculate();
    }

    public double getScale() {
        return scale;
    }

    public String formatValue(int value, int decimalPlaces) {
        return labelFormatter.formatTime(value, decimalPlaces);
    }

    protected String formatNumber(int value) {
        return labelFormatter.formatTime(value, 2);
    }

    /**
     * Zoom-to-fit needs both support from the data set and the user setting; setZoomEnabled only
     * stores the setting and broadcasts the change.
     */
    public boolean isZoomEnabled() {
        if (!getDataSet().isZoomToFitSupported()) {
            return false;
        }
        return graphView.getSettings().isZoomToFit();
    }

    public void setZoomEnabled(boolean on) {
        graphView.getSettings().setZoomToFit(on);
        AppServices.getInstance().notifySettingsChanged();
    }

    /**
     * In fit mode the span is refitted to the viewport; otherwise the discrete level is reapplied
     * and the view scrolls to its end.
     */
    public void updateZoom() {
        boolean zoomEnabled = isZoomEnabled();
        if (zoomEnabled) {
            refitSpan();
        }
        else {
            reapplyZoomLevel();
        }
        chartComponent.resetBars();
        if (!zoomEnabled) {
            chartComponent.scrollToEnd();
        }
        graphView.getZoomResetAction().refresh();
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Levels below minZoomLevel are refused with false. Otherwise scale becomes BASE times the
     * cube root of ten raised to the level, so level 3 gives 100 and level -3 gives 1. The view is
     * recomputed even when the level is unchanged, and the return value only tells whether it
     * changed.
     */
    public boolean setZoomLevel(int newZoomLevel) {
        if (newZoomLevel < minZoomLevel) {
            return false;
        }
        boolean result = zoomLevel != newZoomLevel;
        zoomLevel = newZoomLevel;
        scale = BASE * Math.pow(STEP_FACTOR, zoomLevel);
        refreshView();
        updateButtons();
        return result;
    }

    public void reapplyZoomLevel() {
        setZoomLevel(zoomLevel);
    }

    public void clearButtonText() {
        if (fitButton != null) {
            fitButton.setText(null);
            updateButtons();
        }
    }

    public void rebuildCenter() {
        buttonPanel.remove(centerComponent);
        centerComponent = createLegend();
        buttonPanel.add(centerComponent, BorderLayout.CENTER);
        buttonPanel.revalidate();
    }

    public void recalculate() {
        recomputeScale();
        repaintChart();
    }

    /**
     * Turns a viewport pixel x into data units by removing the left margin, adding the horizontal
     * scroll offset and multiplying by scale; at scale 10 with no scroll, x = 135 gives 1000.
     */
    public int toPixels(int x) {
        return (int) (scale * (x - MARGIN + chartComponent.getHorizontalValue()));
    }

    protected void refreshView() {
        recalculate();
        if (isZoomEnabled()) {
            refitSpan();
        }
        if (hoverPoint != null) {
            updateHover(toDataPoint(hoverPoint, false));
        }
    }

    protected boolean isNumberAxis() {
        return false;
    }

    protected JButton getZoomInButton() {
        return zoomInButton;
    }

    protected JButton getZoomOutButton() {
        return zoomOutButton;
    }

    protected JButton getFitButton() {
        return fitButton;
    }

    protected JPanel getButtonPanel() {
        return buttonPanel;
    }

    protected int getChartHeight() {
        return height;
    }

    protected int getChartWidth() {
        return width;
    }

    protected void setChartHeight(int chartHeight) {
        height = chartHeight;
    }

    protected int getDecimalPlaces() {
        return decimalPlaces;
    }

    protected int getMajorStep() {
        return majorStep;
    }

    protected int getMinorStep() {
        return minorStep;
    }

    public ScrollPanel getChartComponent() {
        return chartComponent;
    }

    /**
     * The constructor leaves every component null until this runs. The order matters: layout adds
     * the components created first, and the listeners attach to the viewport, which exists only
     * afterwards.
     */
    protected void initComponents() {
        createComponents();
        layoutComponents();
        addListeners();
    }

    /**
     * Converts the clip's left edge, less one pixel, to data units, clamped at 0. With exact it
     * rounds down to a major step so that ticks start on a boundary: clip.x 101 at scale 10 with
     * step 1000 gives 1000.
     */
    protected int getDataStart(Rectangle clip, boolean exact) {
        int start = (int) ((clip.x - 1) * scale);
        if (exact) {
            start -= start % majorStep;
        }
        return Math.max(0, start);
    }

    /**
     * Converts the clip's right edge plus one pixel to data units. With exact, the end is raised
     * by its remainder modulo majorStep, and by one more major step when that still ends before
     * span.
     */
    protected int getDataEnd(Rectangle clip, boolean exact) {
        int end = (int) ((clip.x + clip.width + 1) * scale);
        if (exact) {
            end += end % majorStep;
            if (end + majorStep < span) {
                end += majorStep;
            }
        }
        return end;
    }

    protected void createComponents() {
        labelFormatter = new TimeRuler(this);
        chartComponent = new ScrollPanel(
                this, createOverlay(), labelFormatter,
                createOverlayComponent(TOP, LEFT),
                createOverlayComponent(TOP, RIGHT),
                createOverlayComponent(BOTTOM, LEFT),
                createOverlayComponent(BOTTOM, RIGHT),
                true, true);
        zoomInButton = createToolButton(graphView.getZoomXAction(), BUTTON_SIZE);
        zoomOutButton = createToolButton(graphView.getZoomYAction(), BUTTON_SIZE);
        fitButton = createToolButton(graphView.getZoomResetAction(), BUTTON_SIZE);
        buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.setBackground(Color.white);
    }

    protected PreferredSizePainter createOverlay() {
        return null;
    }

    /**
     * Only the bottom right corner of the scroll panel gets a component; the other corners get
     * null.
     */
    protected JComponent createOverlayComponent(int localePos, int anchor) {
        if (localePos == BOTTOM && anchor == RIGHT) {
            return new BorderPanel(true, true, false, false);
        }
        return null;
    }

    protected void layoutComponents() {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createLoweredBevelBorder());
        setBackground(Color.white);

        centerComponent = createLegend();
        buttonPanel.add(centerComponent, BorderLayout.CENTER);
        buttonPanel.add(createToolbar(), BorderLayout.EAST);
        add(chartComponent, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        updateButtons();
    }

    protected void addListeners() {
        addPropertyChangeListener("border", this);
        MouseListener mouseListener = graphView.getMouseListener();
        ContentView component = chartComponent.getViewport();
        component.addMouseListener(mouseListener);
        chartComponent.addMouseListener(mouseListener);
        chartComponent.addComponentListener(new ComponentAdapter() {
            // Adjusts the units after a component resize
            public void componentResized(ComponentEvent e) {
                onResized();
            }
        });
        component.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                Point p = e.getPoint();
                updateHover(p);
                // The view offset is removed here and added back in refreshView.
                hoverPoint = toDataPoint(p, true);
            }
        });
        component.addMouseListener(new MouseAdapter() {
            // Resets the hover line
            public void mouseExited(MouseEvent evt) {
                hoverPoint = null;
                getDataSet().getViewModel().setHover(null);
            }
        });
    }

    /**
     * Works on a copy so the caller's point is untouched; with subtract the point moves by minus
     * the view position, otherwise by plus it.
     */
    protected Point toDataPoint(Point p, boolean subtract) {
        p = (Point) p.clone();
        Point viewPos = chartComponent.getViewPosition();
        int multiplier = subtract ? -1 : 1;
        p.translate(multiplier * viewPos.x, multiplier * viewPos.y);
        return p;
    }

    protected void onResized() {
        updateButtons();
        updateZoom();
        graphView.refreshLayout();
    }

    /**
     * The X zoom action needs a level above the minimum, data, no fit mode and decimalPlaces above
     * getMaxDecimals(). The Y zoom action needs data, no fit mode and content wider than the
     * viewport.
     */
    protected void updateButtons() {
        graphView.getZoomXAction().setEnabled(
                zoomLevel != minZoomLevel &&
                        hasData() && !isZoomEnabled() && decimalPlaces > getMaxDecimals());
        graphView.getZoomYAction().setEnabled(
                hasData() && !isZoomEnabled() && chartComponent.getViewport().getWidth() < width);
    }

    protected void repaintChart() {
        chartComponent.refreshAll();
    }

    /**
     * May recurse once through setZoomLevel, which recomputes with the raised level before the
     * width and steps are derived here from the new scale.
     */
    protected void recomputeScale() {
        // Raise the minimum zoom level if the chart would become too wide
        int scaleDecrease = 0;
        // Example: if span / scale is five million pixels, two steps of the cube root of ten bring
        // it to about 1.08 million, under the cap of about 2.1 million, so the minimum level rises
        // by 2.
        while (span / scale / Math.pow(STEP_FACTOR, scaleDecrease) > MAX_TICKS) {
            scaleDecrease++;
        }
        if (scaleDecrease > 0) {
            minZoomLevel = zoomLevel + scaleDecrease;
            setZoomLevel(minZoomLevel);
        }
        width = (int) (span / scale) + MARGIN * 2;
        // The int cast truncates the base-10 log: scale 10 gives log10(800) + 1 = 3.9, so 3
        // decimal places and a major step of 1000.
        decimalPlaces = (int) (INV_LN10 * Math.log(TARGET_TICKS * scale) + 1);
        majorStep = (int) Math.pow(10, decimalPlaces);

        // Use a finer step if a major step would be wider than the visible area
        int componentWidth = chartComponent.getViewport().getWidth();
        // This applies only in fit mode on a viewport wider than 300 pixels, when one major step
        // would not fit on screen.
        if (isZoomEnabled() && majorStep / scale > componentWidth && componentWidth > 300) {
            majorStep /= 10;
            decimalPlaces--;
        }
        // Use a finer step for large exponents
        if (decimalPlaces > 3) {
            // The int field is multiplied and then truncated: scale 100 gives a step of 10000 cut
            // to 6000, a minor step of 600 and 60 pixels per major step.
            majorStep *= 0.6;
        }
        minorStep = majorStep / 10;
        stepPixels = (int) (majorStep / scale);
        blockUnit = 10 * stepPixels;
    }

    protected void addLegendItem(String text, Color plotColor, Box legend) {
        legend.add(Box.createHorizontalStrut(5));
        legend.add(new JLabel(new ColorSwatchIcon(plotColor, Color.BLACK)));
        legend.add(Box.createHorizontalStrut(5));
        legend.add(new JLabel(text));
        legend.add(Box.createHorizontalStrut(5));
    }

    protected String getLabelText(Point point) {
        String labelText = null;
        int xPosition = toPixels(point.x);
        if (xPosition > 0) {
            if (isNumberAxis()) {
                // A number axis shows a 1-based count of thousands, so data x 2400 rounds to 2 and
                // shows 3. Points at or left of data 0 get no label.
                labelText = formatInt((int) (Math.round((double)xPosition / THOUSAND) + 1));
            }
            else {
                labelText = labelFormatter.formatTime(xPosition, 2);
            }
        }
        return labelText;
    }

    protected String formatInt(int n) {
        return String.valueOf(n);
    }

    /**
     * HTML counterpart of addLegendItem: the swatch writes itself into the image directory,
     * followed by the text and two non-breaking spaces.
     */
    protected void writeLegendItem(String text, Color plotColor, PrintWriter pw, File imageDir) {
        new ColorSwatchIcon(plotColor, Color.BLACK).writeHtml(pw, imageDir);
        pw.print(text);
        pw.print("&nbsp;&nbsp;");
    }

    /**
     * Buttons show only the action's icon at a fixed size, with toolbar styling under the Aqua
     * look and feel.
     */
    protected JButton createToolButton(Action action, Dimension size) {
        final JButton button = new JButton(action);
        button.setText(null);
        button.setMinimumSize(size);
        button.setPreferredSize(size);
        button.setMaximumSize(size);
        if (PlatformInfo.isAquaLookAndFeel()) {
            button.putClientProperty("JButton.buttonType", "toolbar");
        }
        return ButtonUtils.whiteBackground(button);
    }

    protected Box createToolbar() {
        Box toolbar = Box.createHorizontalBox();
        toolbar.add(Box.createHorizontalGlue());
        toolbar.add(zoomInButton);
        toolbar.add(zoomOutButton);
        toolbar.add(Box.createHorizontalStrut(5));
        toolbar.add(fitButton);
        return toolbar;
    }

}
