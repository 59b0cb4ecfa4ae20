/*
 * Base for event views that plot counts over time from a TimeLineModel supplied by the subclass,
 * which serves both as the data source and as the holder of the aggregation flag. It exports CSV
 * with fixed time and count columns taken from the chart's bins. When the view opens, settings are
 * synced before the chart is redrawn.
 */
package com.zendeno.frontend.events.view;

import com.zendeno.common.GlobalSettings;
import com.zendeno.common.export.ExportFormat;
import com.zendeno.common.graph.DataGraph;
import com.zendeno.common.graph.TimeLineModel;
import com.zendeno.frontend.histogram.Display;
import com.zendeno.frontend.graph.actions.AbstractRowAction;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.views.probes.base.EventViewBase;

import java.util.List;

public abstract class EventsTimeLineView<T extends EventViewPresenter> extends EventViewBase<T> {

  public EventsTimeLineView(ViewContext context) {
    super(context);
    // initView runs inside this constructor, before any subclass field initializers have executed.
    initView();
  }

  protected abstract TimeLineModel getTimeLineModel();

  @Override
  protected void addHeaders(List<String> headers) {
    // Column titles are fixed text, not localized messages.
    headers.add("Time [ms]");
    headers.add("Count");
  }

  @Override
  protected boolean addRowValues(int rowIndex, List<String> rowValues) {
    return getChart().addBinDetails(rowIndex, rowValues);
  }

  @Override
  protected boolean isExportable(ExportFormat exportFormat) {
    return super.isExportable(exportFormat)
        || exportFormat == ExportFormat.CSV;
  }

  @Override
  public String getViewKey() {
    return "eventsTimeLine";
  }

  @Override
  protected String getSettingsKey() {
    return GlobalSettings.getInstance().getProfilerSettings().getViewSettings().getEventsTimeLineKey();
  }

  @Override
  public Display.SelectionMode getIntervalType() {
    return Display.SelectionMode.SINGLE_INTERVAL;
  }

  @Override
  protected boolean isStacked() {
    return false;
  }

  @Override
  protected boolean isAggregated() {
    // The aggregation state is kept in the time-line model, not in the view.
    return getTimeLineModel().isAggregated();
  }

  @Override
  protected void setAggregated(boolean aggregated) {
    getTimeLineModel().setAggregated(aggregated);
  }

  @Override
  protected boolean isZoomable() {
    // Zooming is turned off for this view.
    return false;
  }

  @Override
  protected AbstractRowAction createModelPresenter() {
    return new LogarithmicCountAction(this);
  }

  @Override
  protected String getTitle() {
    return CommonMessages.getString("events.chrono.view.title");
  }

  public void deselectAll() {
    // Turns off the chart's selection instead of removing selected items one by one.
    getChart().setSelectionActive(false);
  }

  @Override
  protected void onOpen() {
    super.onOpen();
    // Settings are synced first so the chart redraw below reflects them.
    syncSettings();
    getChart().updateChart();
  }

  @Override
  protected DataGraph getDataSource() {
    return getTimeLineModel();
  }

}
