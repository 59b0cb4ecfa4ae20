/*
 * Track chart that stacks one telemetry row per list entry and paints each series as an area or a
 * line inside a band whose height comes from a slider. The slider runs from 40 to 200 pixels,
 * starting at 100. Zoom events move the slider instead of the time scale, and slider changes go
 * through resize handling. toHighlightPoint records the hovered row and snaps x to an event index
 * taken from the first row's track model; rows read the hover state back through isHovered and
 * createTooltip. Header, overview, scroll pane, grid, stripes and automatic tooltips are switched
 * off, and export writes nothing. The owning AbstractTelemetryView acts as both selection
 * controller and data host.
 */
package com.zendeno.frontend.telemetry;

import com.welneria.framework.gui.scroll.ScrollPanel;
import com.welneria.framework.gui.zoom.ZoomListener;
import com.zendeno.view.config.option.GraphType;
import com.zendeno.core.data.ChartRow;
import com.zendeno.core.metrics2.MetricState;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.views.widgets.FrameListener;
import com.zendeno.frontend.chart.selection.AbstractRulerRenderer;
import com.zendeno.frontend.chart.selection.BaseGraphView;
import com.zendeno.frontend.chart.selection.BaseTrackerView;
import com.zendeno.frontend.chart.selection.ChartHost;
import com.zendeno.frontend.chart.selection.IntervalSelectionController;
import com.zendeno.frontend.views.widgets.chart.RowLabelRenderer;
import com.zendeno.frontend.chart.selection.SeriesPlotter;
import com.zendeno.frontend.chart.selection.TooltipContent;
import com.zendeno.frontend.views.widgets.chart.TrackChart;
import com.zendeno.frontend.views.widgets.chart.TrackModel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.ListModel;

import net.miginfocom.swing.MigLayout;

public class TelemetryTimelineView
    extends TrackChart<SessionFrame>
    implements ZoomListener {

  public static final String ROW_HEIGHT_SLIDER_NAME = "rowHeightSlider";
  /**
   * Also sets the height of the separator band at the bottom of each row.
   */
  public static final int BOTTOM_MARGIN = 5;

  private static final int DEFAULT_ROW_HEIGHT = 100;
  private static final int TOP_MARGIN = 2;
  private static final Color SEPARATOR_COLOR = new Color(0xE4, 0xE4, 0xE4);
  private static final int INITIAL_ROW_HEIGHT = 100;

  private JSlider rowHeightSlider;
  /**
   * Index of the row under the pointer, or -1 when there is none.
   */
  private int hoveredRow = -1;

  public TelemetryTimelineView(AbstractTelemetryView model) {
    super(model);
    ((SessionFrame) model.getFrame()).addFrameListener((FrameListener) this);
    initLayout();
  }

  public AbstractTelemetryView getModel() {
    return (AbstractTelemetryView) super.getSelectionController();
  }

  @Override
  public int getRowHeight() {
    return rowHeightSlider.getValue();
  }

  @Override
  protected boolean isStripesVisible() {
    return false;
  }

  @Override
  protected boolean isGridVisible() {
    return false;
  }

  @Override
  protected void paintRowBackground(Graphics2D g2, int y, int width, int minHighlightX, int maxHighlightX, int rowHeight, boolean drawRowSeparator, boolean noMinHighlight) {
    super.paintRowBackground(g2, y, width, minHighlightX, maxHighlightX, rowHeight, drawRowSeparator, noMinHighlight);
    if (drawRowSeparator) {
      // The separator fills the bottom margin. Example: with row height 100, painting shifts down
      // 95, draws 5 pixels high, then shifts back.
      int separatorHeight = getRowHeight() - BOTTOM_MARGIN;
      g2.translate(0, separatorHeight);
      paintSeparator(minHighlightX, width, BOTTOM_MARGIN, g2, SEPARATOR_COLOR);
      g2.translate(0, -separatorHeight);
    }
  }

  @Override
  protected void paintRowData(Graphics2D g2, ChartRow row, int xOffset, int mode, List<Runnable> pendingTransforms) {
    // shift below the top margin and clip to the content height of the row
    g2.translate(0, TOP_MARGIN);
    Rectangle clipBounds = g2.getClipBounds();
    // Clips to the content height so a series cannot draw into the top or bottom margins. Example:
    // row height 100 gives a clip 93 pixels high.
    g2.setClip(clipBounds.x, 0, clipBounds.width, getContentHeight());

    TelemetryRow tRow = (TelemetryRow) row;
    BaseTrackerView<SessionFrame, ?> view = tRow.getView();
    // Only a BaseGraphView set to the AREA type is drawn as an area. Every other view is drawn as
    // a line.
    if (view instanceof BaseGraphView) {
      GraphType graphType = ((BaseGraphView) view).getGraphType();
      if (graphType == GraphType.AREA) {
        drawArea(tRow, xOffset, mode, g2, pendingTransforms);
      } else {
        drawLine(tRow, xOffset, mode, g2, pendingTransforms);
      }
    } else {
      drawLine(tRow, xOffset, mode, g2, pendingTransforms);
    }

    // Clip and translation are undone in reverse order, leaving the graphics state as the caller
    // passed it.
    g2.setClip(clipBounds);
    g2.translate(0, -TOP_MARGIN);
  }

  private void drawArea(TelemetryRow tRow, int xOffset, int mode, Graphics2D g2, List<Runnable> pendingTransforms) {
    SeriesPlotter.paintSeries(tRow.getView().getSeries(), xOffset, mode, this, tRow, null, g2, pendingTransforms);
  }

  private void drawLine(TelemetryRow tRow, int xOffset, int mode, Graphics2D g2, List<Runnable> pendingTransforms) {
    // The line path needs the series to be a MetricState and casts it without checking.
    MetricState metricState = (MetricState) tRow.getView().getSeries();
    SeriesPlotter.paintSeries(metricState, xOffset, mode, this, tRow, (SeriesPlotter.PointPainter) null, g2, pendingTransforms);
  }

  public int getContentHeight() {
    // Example: 100 - 2 - 5 = 93.
    return getRowHeight() - TOP_MARGIN - BOTTOM_MARGIN;
  }

  @Override
  protected int getDefaultRowHeight() {
    return DEFAULT_ROW_HEIGHT;
  }

  @Override
  public void exportTo(PrintWriter out, File imagesDir) {
  }

  @Override
  protected boolean isScrollPaneVisible() {
    return false;
  }

  @Override
  protected Box createViewContent() {
    return null;
  }

  @Override
  protected int computeDataLength() {
    // Returns 0 because AbstractTelemetryView sets the data length itself through setDataLength
    // during refresh.
    return 0;
  }

  @Override
  protected int getTickThreshold() {
    // Tick threshold sits three above the minimum precision.
    return getMinPrecision() + 3;
  }

  @Override
  protected boolean isZoomable() {
    // Zoom is enabled only when the session config exists.
    return getTypedModel().getSessionConf() != null;
  }

  @Override
  public int getOriginValue() {
    // The main panel's time origin, which updateScroll subtracts from the maximum end time.
    return getTypedModel().getMainPanel().getTimeOrigin();
  }

  @Override
  protected boolean isHeaderVisible() {
    return false;
  }

  @Override
  protected RowLabelRenderer createNewLabelRenderer() {
    return new TelemetryLabelRenderer(this);
  }

  public TelemetryLabelRenderer getLabelRenderer() {
    return (TelemetryLabelRenderer) super.getRowRenderer();
  }

  @Override
  protected boolean isOverviewVisible() {
    return false;
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    // Range runs from 40 (two fifths of the default) to 200 (twice the default), starting at 100.
    rowHeightSlider = new JSlider(2 * DEFAULT_ROW_HEIGHT / 5, 2 * DEFAULT_ROW_HEIGHT, INITIAL_ROW_HEIGHT);
    rowHeightSlider.setOpaque(false);
    rowHeightSlider.setName(ROW_HEIGHT_SLIDER_NAME);
  }

  @Override
  protected void installListeners() {
    super.installListeners();
    // Each slider change is handled like a resize, so rows are laid out again at the new height.
    rowHeightSlider.addChangeListener(changeEvent -> onComponentResized());
    getChartPane().addZoomListener(this);
  }

  @Override
  protected void addScrollAndButtons(JPanel box) {
    super.addScrollAndButtons(box);
    JPanel sliderPanel = new JPanel(new MigLayout("insets 0"));
    sliderPanel.setOpaque(false);
    sliderPanel.add(new JLabel("Row height:"));
    // The slider's width in pixels equals its range, which is 160.
    sliderPanel.add(rowHeightSlider, "w " + (rowHeightSlider.getMaximum() - rowHeightSlider.getMinimum()));
    box.add(sliderPanel, "West");
  }

  @Override
  public Point toHighlightPoint(Point point) {
    // A null point means the pointer has left, so the hover state is cleared.
    if (point == null) {
      hoveredRow = -1;
      return null;
    }
    hoveredRow = rowAt(point);
    if (hoveredRow < 0) {
      return null;
    }
    ListModel model = getListModel();
    // With no rows, the base class decides the point.
    if (model.getSize() == 0) {
      return super.toHighlightPoint(point);
    }

    int rawX = toValue(point.x);
    // The first row's track model maps x to an event index for all rows, so every row highlights
    // the same event position.
    TelemetryRow row = (TelemetryRow) model.getElementAt(0);
    TrackModel labelRenderer = (TrackModel) row.getView().getTrackModel();
    int evtIndex = labelRenderer.indexAt(rawX);
    if (evtIndex < 0) {
      return null;
    }
    // x snaps to the screen position of the event index, and y stays as given.
    return new Point(toScreenX(evtIndex), point.y);
  }

  public boolean isHovered(TelemetryRow row) {
    // The bounds check keeps a stale index, left over after the list shrinks, from matching a row.
    return hoveredRow > -1
        && hoveredRow < getListModel().getSize()
        && getRow(hoveredRow) == row;
  }

  @Override
  protected int getLineWidth() {
    return 7;
  }

  @Override
  protected boolean shouldShowTooltip() {
    return false;
  }

  @Override
  public TooltipContent createTooltip(int evtStartX) {
    // Tooltip content comes from the hovered row's track model, or is null when no row is hovered.
    return hoveredRow > -1
        ? ((TrackModel) ((TelemetryRow) getRow(hoveredRow)).getView().getTrackModel()).tooltipAt(evtStartX)
        : null;
  }

  // zooming changes the row height by the zoom factor in percent
  @Override
  public void applyZoom(ScrollPanel scrollPane, double zoomFactor) {
    // Example: a zoom factor of 1.1 adds 10 pixels, so 100 becomes 110, and 0.9 takes 10 away.
    // JSlider clamps the result to its 40 to 200 range.
    int zoomed = rowHeightSlider.getValue() + (int) Math.round((zoomFactor - 1) * 100);
    rowHeightSlider.setValue(zoomed);
  }

  @Override
  public RowLabelRenderer getRowRenderer() {
    return getLabelRenderer();
  }

  @Override
  public IntervalSelectionController getSelectionController() {
    return getModel();
  }

  @Override
  protected AbstractRulerRenderer createRulerRenderer() {
    // Every call builds a new TelemetryLabelRenderer.
    return createNewLabelRenderer();
  }

  @Override
  public ChartHost getDataModel() {
    return getModel();
  }
}
