/*
 * Abstract Swing panel that draws a horizontally scrollable, zoomable timeline chart above a
 * legend and zoom toolbar, leaving drawing, legend, lengths and report export to subclasses. One
 * scale, pixelsPerUnit, turns the data length into panel width and drives tick sizes; it comes
 * either from the zoom level or, in the scale-to-fit detail view, from the length and viewport
 * width. Zoom, length, resize and border changes all flow into recalculate, which caps the width,
 * derives tick intervals and scroll increments before the chart repaints. Subclasses must call
 * initComponents before any method that touches the chart. Repaints requested by the panel's own
 * view wait on a 100 ms one-shot timer.
 */
package com.zendeno.frontend.d.b.charts;

import com.welneria.framework.gui.ButtonUtils;
import com.welneria.framework.gui.ColorSwatchIcon;
import com.welneria.framework.gui.scroll.BufferedView;
import com.welneria.framework.gui.scroll.HeaderModel;
import com.welneria.framework.gui.scroll.ScrollModel;
import com.welneria.framework.gui.scroll.ScrollPane;
import com.welneria.framework.gui.scroll.TooltipProvider;
import com.welneria.framework.gui.scroll.Viewport;
import com.welneria.framework.platform.SystemUtil;
import com.jidesoft.swing.SimpleScrollPane;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.frontend.export.ModelEvent;
import com.zendeno.frontend.export.ZoomListener;
import com.zendeno.session.ConfigStore;
import com.zendeno.chart.options.ScopeMode;
import com.zendeno.chart.options.TickMarks;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

public abstract class TimelinePanel extends JPanel implements ScrollModel, TooltipProvider, ZoomListener, PropertyChangeListener, SwingConstants {
   /**
    * Pixel gap left of the plotted area; paintLayer and the value/position conversions use the
    * literal 35, and width calculations add 70 for both sides.
    */
   public static final int LEFT_MARGIN = 35;
   protected static final Dimension DEFAULT_BUTTON_SIZE = new Dimension(24, 24);
   protected static final int UNSET = -1;
   /**
    * With HUNDRED, SIX_THOUSAND and THREE_HUNDRED_SIXTY_THOUSAND these equal the unit fields
    * computeScales derives from the default minimum exponent of -1.
    */
   public static final double SMALLEST_UNIT = Math.pow(10.0, -1.0);
   public static final double HUNDRED;
   public static final double SIX_THOUSAND;
   public static final double THREE_HUNDRED_SIXTY_THOUSAND;
   public static final double THOUSAND = 1000.0;
   /**
    * Multiplying a natural log by this gives a base-10 log, used to pick the tick exponent.
    */
   protected static final double INV_LN10;
   protected static final Color MID_GRAY;
   protected static final Color LIGHT_GRAY;
   /**
    * Same value as the bound in the recalculate loop; panel width in pixels is kept at or below
    * it.
    */
   private static final int MAX_SAFE_WIDTH = 2147483;
   private static final int MIN_TICK_PIXELS = 80;
   /**
    * Each zoom step multiplies the scale by 10 to the power of about one third, so three steps
    * change it roughly tenfold.
    */
   private static final double ZOOM_FACTOR;
   private int panelHeight;
   private int panelWidth;
   private int length;
   /**
    * Data units per pixel: recalculate divides the length by it to get the panel width, and the
    * conversion methods multiply pixel offsets by it.
    */
   private double pixelsPerUnit;
   private int zoomLevel = 0;
   /**
    * Lowest zoom level setZoomLevel accepts; Integer.MIN_VALUE means no limit until recalculate
    * finds the width too large.
    */
   private int minZoom = Integer.MIN_VALUE;
   private int tickExponent;
   private int tickInterval;
   private int minorTickInterval;
   /**
    * Pixels between minor scroll steps, derived from tickInterval; majorSpacing is ten of these.
    */
   private int tickSpacing;
   private int majorSpacing;
   private TimeRulerRenderer formatter;
   private JButton zoomInButton;
   private JButton zoomOutButton;
   private JButton zoomResetButton;
   ScrollPane chart;
   private JPanel contentPanel;
   private SimpleScrollPane scrollPane;
   /**
    * Last mouse position shifted by minus the scroll offset; null until the mouse first moves,
    * which skips the hover refresh in onZoomChanged.
    */
   Point hoverPoint;
   private Timer repaintTimer;
   private final AbstractGraphView context;
   private double subUnit;
   private double unitSize;
   private double largeUnit;
   private double minuteUnit;
   private double hourUnit;
   private double initialScale;

   /**
    * Calls the overridable getMinExponent, getInitialExponent and getMaxLength before any subclass
    * constructor body runs.
    */
   protected TimelinePanel(AbstractGraphView context) {
      this.hoverPoint = null;
      this.context = context;
      this.computeScales();
      this.length = this.getMaxLength();
      // One-shot 100 ms timer: each scheduleRepaint start leads to a single queued chart refresh.
      this.repaintTimer = new Timer(100, new RepaintTimerListener(this));
      this.repaintTimer.setRepeats(false);
   }

   /**
    * With the default minimum exponent -1: initialScale 10, unitSize 0.1, subUnit 0.0001,
    * largeUnit 100, minuteUnit 6000 and hourUnit 360000.
    */
   private void computeScales() {
      this.initialScale = Math.pow(10.0, (double)this.getInitialExponent());
      this.pixelsPerUnit = this.initialScale;
      this.unitSize = Math.pow(10.0, (double)this.getMinExponent());
      this.subUnit = this.unitSize / 1000.0;
      this.largeUnit = this.unitSize * 1000.0;
      this.minuteUnit = 60.0 * this.largeUnit;
      this.hourUnit = 60.0 * this.minuteUnit;
   }

   protected int getInitialExponent() {
      return this.getMinExponent() + 2;
   }

   public int getMinExponent() {
      return -1;
   }

   public double getSubUnit() {
      return this.subUnit;
   }

   public double getUnitSize() {
      return this.unitSize;
   }

   public double getLargeUnit() {
      return this.largeUnit;
   }

   public double getMinuteUnit() {
      return this.minuteUnit;
   }

   public double getHourUnit() {
      return this.hourUnit;
   }

   @Override
   public void onViewEvent(ModelEvent event) {
      // Events from this panel's own view go through the delayed timer; events from any other
      // source refresh the chart at once.
      if (event.getSource() == this.context) {
         this.scheduleRepaint();
      } else {
         this.chart.refresh();
      }

   }

   public AbstractGraphView getContext() {
      return this.context;
   }

   public abstract void exportReport(PrintWriter writer, File file);

   protected abstract Box createLegend();

   protected abstract int getMaxLength();

   protected abstract int getMinLength();

   protected abstract void paintContent(Graphics2D graphics, int start, int end);

   protected abstract boolean supportsZoom();

   protected abstract void updateHover(Point point);

   public abstract int getInitialZoom();

   protected boolean usesMajorScale() {
      TickMarks tickMarks = this.context.getViewSettings().getGridLines();
      // Major lines are on for both the major-only and the major-and-minor grid settings.
      return tickMarks == TickMarks.MAJOR || tickMarks == TickMarks.MAJOR_AND_MINOR;
   }

   protected boolean usesMajorAndMinor() {
      return this.context.getViewSettings().getGridLines() == TickMarks.MAJOR_AND_MINOR;
   }

   public boolean usesTimeScaleMode() {
      ScopeMode scopeMode = this.context.getViewSettings().getBookmarks();
      // ENTIRE_VIEW counts as a time-scale mode as well.
      return scopeMode == ScopeMode.TIME_SCALE || scopeMode == ScopeMode.ENTIRE_VIEW;
   }

   public boolean isEntireView() {
      return this.context.getViewSettings().getBookmarks() == ScopeMode.ENTIRE_VIEW;
   }

   @Override
   public String getToolTipText(Point point) {
      RowModel timeline = this.context.getTimeline();
      return timeline == null ? null : timeline.getTooltipText(point.x);
   }

   @Override
   public Dimension getViewSize() {
      return new Dimension(this.panelWidth, this.panelHeight);
   }

   @Override
   public int getUnitIncrement(int orientation) {
      return orientation == 0 ? this.tickSpacing : 10;
   }

   @Override
   public int getBlockIncrement(int orientation) {
      return orientation == 0 ? this.majorSpacing : 100;
   }

   @Override
   public void setViewSize(int width, int height) {
      if (this.isTrackingWidth()) {
         this.panelWidth = width;
      }

      if (this.isTrackingHeight()) {
         this.panelHeight = height;
      }

   }

   @Override
   public boolean isTrackingWidth() {
      return this.isDetailViewEnabled();
   }

   @Override
   public boolean isTrackingHeight() {
      return false;
   }

   public BufferedImage captureImage() {
      return this.chart.createSnapshot();
   }

   @Override
   public void paintLayer(BufferedView view, Graphics2D graphics) {
      // Holding the view's monitor keeps painting from interleaving with other code that locks the
      // same view.
      synchronized(this.context) {
         // shift past the left margin and clear the visible area before painting
         graphics.translate(35, 0);
         Rectangle clipBounds = graphics.getClipBounds();
         Color color = graphics.getColor();
         graphics.setColor(Color.WHITE);
         // The clip is read after the translation, so the white fill and the painted range start
         // at the left margin.
         graphics.fill(clipBounds);
         graphics.setColor(color);
         // Clip edges are turned into a value range without snapping to ticks.
         this.paintContent(graphics, this.getStartPixel(clipBounds, false), this.getEndPixel(clipBounds, false));
      }
   }

   @Override
   public void propertyChange(PropertyChangeEvent event) {
      this.recalculate();
   }

   public BaseFrame getSession() {
      return this.context.getSession();
   }

   public void scheduleRepaint() {
      this.repaintTimer.start();
   }

   public int getLength() {
      return this.length;
   }

   public void setLength(int newLength) {
      // Lengths below getMaxLength() are ignored, yet the zoom-fit action state is still refreshed
      // at the end.
      if (newLength >= this.getMaxLength()) {
         this.length = newLength;
         int viewportWidth = this.chart.getViewport().getWidth();
         if (this.isDetailViewEnabled()) {
            this.panelWidth = viewportWidth;
            // The fit needs a positive length and a viewport wider than the 70-pixel margins to
            // avoid dividing by zero or a negative width; otherwise the initial scale is used.
            if (newLength > 0 && viewportWidth > 70) {
               // Spreads the whole length across the space between margins, e.g. length 10000 in a
               // 1070-pixel viewport gives 10 units per pixel.
               this.pixelsPerUnit = 1.0 * (double)newLength / (double)(this.panelWidth - 70);
            } else {
               this.pixelsPerUnit = this.initialScale;
            }
         }

         this.refreshView();
         this.chart.hideUnusedBars();
      }

      this.context.getZoomFitAction().updateState();
   }

   public void refreshLength() {
      // A zero or negative length is not refitted.
      if (this.length > 0) {
         this.setLength(this.length);
      }

   }

   public void resetZoom() {
      // Removing the lower zoom limit first lets the current level be reapplied, and recalculate
      // can set a fresh limit for the maximum length.
      this.minZoom = Integer.MIN_VALUE;
      this.setZoomLevel(this.zoomLevel);
      this.setLength(this.getMaxLength());
      this.refreshView();
   }

   public double getPixelsPerUnit() {
      return this.pixelsPerUnit;
   }

   public String formatValue(int value, int digits) {
      return this.formatter.labelFor(value, digits);
   }

   public String formatValue(int value) {
      return this.formatter.labelFor(value, 2);
   }

   public boolean isDetailViewEnabled() {
      // Detail view is off whenever the session is not visible on start, whatever the scale-to-fit
      // setting says.
      if (!this.getSession().isVisibleOnStart()) {
         return false;
      } else {
         return this.context.getViewSettings().isScaleToFit();
      }
   }

   public void setDetailViewEnabled(boolean enabled) {
      this.context.getViewSettings().setScaleToFit(enabled);
      // The setting is persisted straight away as the default.
      ConfigStore.getInstance().saveDefault();
   }

   public void refreshLayout() {
      boolean detailView = this.isDetailViewEnabled();
      // Detail view refits the length from the left edge; otherwise the current zoom level is
      // recomputed.
      if (detailView) {
         this.chart.scrollToLeft();
         this.refreshLength();
      } else {
         this.reapplyZoom();
      }

      this.chart.hideUnusedBars();
      // Outside detail view, with the ruler shown, the chart jumps to the end of the timeline.
      if (!detailView && this.isRulerVisible()) {
         this.chart.scrollToEnd();
      }

      this.context.getZoomFitAction().updateState();
   }

   protected boolean isRulerVisible() {
      return true;
   }

   public int getZoomLevel() {
      return this.zoomLevel;
   }

   public boolean setZoomLevel(int level) {
      // Levels below minZoom are rejected and leave everything unchanged.
      if (level < this.minZoom) {
         return false;
      } else {
         boolean changed = this.zoomLevel != level;
         this.zoomLevel = level;
         // Scale grows with the level, e.g. level 3 from an initial scale of 10 gives about 100
         // units per pixel, a narrower panel.
         this.pixelsPerUnit = this.initialScale * Math.pow(ZOOM_FACTOR, (double)level);
         // Views refresh even when the level is unchanged; only the view's onUpdate waits for a
         // real change.
         this.onZoomChanged();
         this.updateButtonStates();
         if (changed) {
            this.context.onUpdate();
         }

         return changed;
      }
   }

   public void reapplyZoom() {
      this.setZoomLevel(this.zoomLevel);
   }

   public void clearZoomButtonText() {
      if (this.zoomResetButton != null) {
         this.zoomResetButton.setText(null);
         this.updateButtonStates();
      }

   }

   public void rebuildScrollPane() {
      this.contentPanel.remove(this.scrollPane);
      // Swaps in a fresh legend pane built from createLegend, then revalidates so the layout picks
      // it up.
      this.contentPanel.add(this.scrollPane = this.createScrollPane(), "Center");
      this.contentPanel.revalidate();
   }

   private SimpleScrollPane createScrollPane() {
      SimpleScrollPane pane = new SimpleScrollPane(this.createLegend());
      pane.getViewport().setOpaque(false);
      pane.setOpaque(false);
      pane.setBorder(null);
      // 21 is VERTICAL_SCROLLBAR_NEVER and 30 is HORIZONTAL_SCROLLBAR_AS_NEEDED from
      // ScrollPaneConstants.
      pane.setVerticalScrollBarPolicy(21);
      pane.setHorizontalScrollBarPolicy(30);
      return pane;
   }

   public void refreshView() {
      this.recalculate();
      this.repaintChart();
   }

   public int valueToPixel(int position) {
      // Maps a viewport x to a data value: drops the 35-pixel margin, adds the horizontal scroll
      // offset, then scales by units per pixel.
      return (int)(this.pixelsPerUnit * (double)(position - 35 + this.chart.getHorizontalValue()));
   }

   public int pixelToValue(int value) {
      // Reverse of valueToPixel: scales a value back to pixels, removes the scroll offset and adds
      // the margin.
      return (int)((double)value / this.pixelsPerUnit - (double)this.chart.getHorizontalValue() + 35.0);
   }

   protected void onZoomChanged() {
      this.refreshView();
      if (this.isDetailViewEnabled()) {
         this.refreshLength();
      }

      // Re-runs the hover at the stored spot, adding the scroll offset back that HoverListener
      // subtracted.
      if (this.hoverPoint != null) {
         this.updateHover(this.offsetPoint(this.hoverPoint, false));
      }

   }

   protected TimeRulerRenderer getFormatter() {
      return this.formatter;
   }

   protected boolean isLabelOverridden() {
      return false;
   }

   protected JButton getZoomInButton() {
      return this.zoomInButton;
   }

   protected JButton getZoomOutButton() {
      return this.zoomOutButton;
   }

   protected JButton getZoomResetButton() {
      return this.zoomResetButton;
   }

   protected JPanel getContentPanel() {
      return this.contentPanel;
   }

   protected int getPanelHeight() {
      return this.panelHeight;
   }

   protected int getPanelWidth() {
      return this.panelWidth;
   }

   protected void setPanelHeight(int height) {
      this.panelHeight = height;
   }

   protected int getTickExponent() {
      return this.tickExponent;
   }

   protected int getTickInterval() {
      return this.tickInterval;
   }

   protected int getMinorTickInterval() {
      return this.minorTickInterval;
   }

   public ScrollPane getChart() {
      return this.chart;
   }

   protected void initComponents() {
      // Order matters: layout needs the chart and buttons created first, and listeners need the
      // chart's viewport.
      this.createComponents();
      this.layoutComponents();
      this.attachListeners();
   }

   protected int getStartPixel(Rectangle bounds, boolean alignToTick) {
      // A zero tick interval means no recalculation yet; computing it first avoids a modulo by
      // zero below.
      if (this.tickInterval == 0) {
         this.recalculate();
      }

      // Starts one pixel left of the clip; with alignment it snaps down to a tick, e.g. x 201 at
      // scale 10 gives 2000, and the result is never negative.
      int start = (int)((double)(bounds.x - 1) * this.pixelsPerUnit);
      if (alignToTick) {
         start -= start % this.tickInterval;
      }

      return Math.max(0, start);
   }

   protected int getEndPixel(Rectangle bounds, boolean alignToTick) {
      if (this.tickInterval == 0) {
         this.recalculate();
      }

      int end = (int)((double)(bounds.x + bounds.width + 1) * this.pixelsPerUnit);
      if (alignToTick) {
         // Adds the remainder rather than rounding to a tick, e.g. 2500 with interval 1000 becomes
         // 3000, then one more tick is added if that stays below the length.
         end += end % this.tickInterval;
         if (end + this.tickInterval < this.length) {
            end += this.tickInterval;
         }
      }

      return end;
   }

   protected void createComponents() {
      this.formatter = new TimeRulerRenderer(this);
      HeaderModel painter = this.createPainter();
      boolean rulerVisible = this.isRulerVisible();
      // Corner slots (1,2) and (3,2) are requested only when a header painter exists; the ruler
      // flag is passed for both of the last two arguments.
      this.chart = new ScrollPane(this, painter, this.formatter, painter == null ? null : this.createCorner(1, 2), this.createCorner(1, 4), painter == null ? null : this.createCorner(3, 2), this.createCorner(3, 4), rulerVisible, rulerVisible);
      this.zoomInButton = this.createToolbarButton(this.context.getZoomInAction(), DEFAULT_BUTTON_SIZE);
      this.zoomOutButton = this.createToolbarButton(this.context.getZoomOutAction(), DEFAULT_BUTTON_SIZE);
      this.zoomResetButton = this.createToolbarButton(this.context.getZoomFitAction(), DEFAULT_BUTTON_SIZE);
      this.contentPanel = new JPanel(new BorderLayout());
      this.contentPanel.setBackground(Color.WHITE);
   }

   protected JPanel wrapContent(JPanel panel) {
      return panel;
   }

   protected HeaderModel createPainter() {
      return null;
   }

   protected JComponent createCorner(int row, int column) {
      // Only the corner at row 3, column 4 gets a white filler panel; every other slot stays
      // empty.
      return row == 3 && column == 4 ? new WhitePanel(true, true, false, false) : null;
   }

   protected void layoutComponents() {
      this.setBackground(Color.WHITE);
      // One growing column: the chart takes extra vertical space and the legend-and-toolbar panel
      // sits below it.
      this.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[]0"));
      if (this.context.isScrollable()) {
         this.add(new JSeparator(0), "growx, h 1");
      }

      this.contentPanel.add(this.scrollPane = this.createScrollPane(), "Center");
      this.contentPanel.add(this.createToolbar(), "East");
      this.add(this.chart, "grow, pushy");
      this.add(this.wrapContent(this.contentPanel), "newline unrel, growx");
      this.updateButtonStates();
   }

   protected void attachListeners() {
      // Border changes alter the usable size, so they trigger recalculate.
      this.addPropertyChangeListener("border", this);
      MouseListener mouseListener = this.context.getMouseListener();
      Viewport viewport = this.chart.getViewport();
      viewport.addMouseListener(mouseListener);
      this.chart.addComponentListener(new ResizeListener(this));
      viewport.addMouseMotionListener(new HoverListener(this));
      viewport.addMouseListener(new MouseExitListener(this));
   }

   protected boolean isHoverEnabled() {
      return false;
   }

   protected void clearSelection() {
      this.getSession().getStartupPage().setMessage(null);
   }

   protected Point offsetPoint(Point point, boolean subtract) {
      Point result = (Point)point.clone();
      Point scrollPosition = this.chart.getScrollPosition();
      // Subtracting converts a viewport point into one that ignores scrolling; adding reverses it.
      int sign = subtract ? -1 : 1;
      result.translate(sign * scrollPosition.x, sign * scrollPosition.y);
      return result;
   }

   protected void onResize() {
      this.updateButtonStates();
      this.refreshLayout();
      this.context.onUpdate();
   }

   protected void updateButtonStates() {
      // Zoom in needs zoom support, no detail view, a level above the lower limit and a tick
      // exponent above the subclass minimum length.
      this.context.getZoomInAction().setEnabled(this.zoomLevel != this.minZoom && this.supportsZoom() && !this.isDetailViewEnabled() && this.tickExponent > this.getMinLength());
      this.context.getZoomOutAction().setEnabled(this.supportsZoom() && !this.isDetailViewEnabled() && this.canZoomOut());
   }

   protected boolean canZoomOut() {
      // Zooming out stays possible while below level 0 or while the panel is still wider than the
      // viewport.
      return this.zoomLevel < 0 || this.chart.getViewport().getWidth() < this.panelWidth;
   }

   protected void repaintChart() {
      this.chart.refresh();
   }

   protected void recalculate() {
      // raise the minimum zoom level until the total width fits the pixel limit
      int steps;
      // Counts the zoom steps needed until the width in pixels is at most 2147483, e.g. 3e7 units
      // at scale 10 need one step.
      for(steps = 0; (double)this.length / this.pixelsPerUnit / Math.pow(ZOOM_FACTOR, (double)steps) > 2.147483E6; ++steps) {
      }

      if (steps > 0) {
         // Raising the limit and applying it re-enters recalculate through onZoomChanged with the
         // smaller scale, so that pass needs no steps.
         this.minZoom = this.zoomLevel + steps;
         this.setZoomLevel(this.minZoom);
      }

      this.panelWidth = (int)((double)this.length / this.pixelsPerUnit) + 70;
      // Picks the smallest power of ten at or above 80 pixels' worth of units, e.g. scale 10 gives
      // exponent 3 and interval 1000.
      this.tickExponent = (int)(1.0 + INV_LN10 * Math.log(80.0 * this.pixelsPerUnit));
      this.tickInterval = (int)Math.pow(10.0, (double)this.tickExponent);
      int viewportWidth = this.chart.getViewport().getWidth();
      // In detail view a tick wider than a viewport of over 300 pixels drops one decade, e.g.
      // interval 1000 at scale 2 in a 400-pixel viewport becomes 100.
      if (this.isDetailViewEnabled() && (double)this.tickInterval / this.pixelsPerUnit > (double)viewportWidth && viewportWidth > 300) {
         this.tickInterval /= 10;
         --this.tickExponent;
      }

      // Above the minimum exponent plus 4 the interval is cut to 60 percent, e.g. 10000 becomes
      // 6000.
      if (this.tickExponent > this.getMinExponent() + 4) {
         this.tickInterval = (int)((double)this.tickInterval * 0.6);
      }

      this.minorTickInterval = this.tickInterval / 10;
      // Scroll increments follow the ticks, e.g. interval 1000 at scale 10 gives 100-pixel steps
      // and 1000-pixel blocks.
      this.tickSpacing = (int)((double)this.tickInterval / this.pixelsPerUnit);
      this.majorSpacing = 10 * this.tickSpacing;
   }

   protected void addLegendItem(String text, Color color, Box box) {
      box.add(Box.createHorizontalStrut(5));
      box.add(new JLabel(new ColorSwatchIcon(color, Color.BLACK)));
      box.add(Box.createHorizontalStrut(5));
      box.add(new JLabel(text));
      box.add(Box.createHorizontalStrut(5));
   }

   protected String getTooltipText(Point point) {
      String text = null;
      // The point is turned into a data value; values of zero or below yield no tooltip.
      int value = this.valueToPixel(point.x);
      if (value > 0) {
         if (this.isLabelOverridden()) {
            // Shows the value in thousands rounded, plus one, e.g. 2500 gives round(2.5) = 3,
            // shown as "4".
            text = this.formatAbsolute((int)(Math.round((double)value / 1000.0) + 1L));
         } else {
            text = this.formatter.labelFor(value, 2);
            RowModel timeline = this.context.getTimeline();
            if (timeline != null) {
               String annotation = timeline.getTooltipText(point.x);
               if (annotation != null) {
                  // The timeline annotation, when present, is appended in brackets after the time
                  // label.
                  text = text + " [" + annotation + "]";
               }
            }
         }
      }

      return text;
   }

   protected String formatAbsolute(int value) {
      return String.valueOf(value);
   }

   protected void writeLegendItem(String text, Color color, PrintWriter writer, File file) {
      (new ColorSwatchIcon(color, Color.BLACK)).exportTo(writer, file);
      writer.print(text);
      // Two non-breaking spaces separate legend entries in the exported HTML.
      writer.print("&nbsp;&nbsp;");
   }

   protected JButton createToolbarButton(Action action, Dimension size) {
      JButton button = new JButton(action);
      // Text is cleared so the button shows only the action's icon at the fixed size.
      button.setText(null);
      button.setMinimumSize(size);
      button.setPreferredSize(size);
      button.setMaximumSize(size);
      if (SystemUtil.isMacOs()) {
         // On macOS the client property asks for toolbar-style buttons.
         button.putClientProperty("JButton.buttonType", "toolbar");
      }

      return ButtonUtils.applyDefaultStyle(button);
   }

   protected Box createToolbar() {
      Box box = Box.createHorizontalBox();
      // Leading glue pushes the zoom buttons to the right edge of the toolbar.
      box.add(Box.createHorizontalGlue());
      box.add(this.zoomInButton);
      box.add(this.zoomOutButton);
      box.add(Box.createHorizontalStrut(5));
      box.add(this.zoomResetButton);
      return box;
   }

   public boolean isSelectable() {
      return true;
   }

   static {
      HUNDRED = SMALLEST_UNIT * 1000.0;
      SIX_THOUSAND = 60.0 * HUNDRED;
      THREE_HUNDRED_SIXTY_THOUSAND = 60.0 * SIX_THOUSAND;
      INV_LN10 = 1.0 / Math.log(10.0);
      MID_GRAY = new Color(128, 128, 128);
      LIGHT_GRAY = new Color(196, 196, 196);
      ZOOM_FACTOR = Math.pow(10.0, 0.3333333432674408);
   }
}
