/*
 * Chart controller for one telemetry group, using the group's ProbeStatistic as its store. It
 * handles ProbeTelemetryResponse messages by taking this probe's data vectors from groupIndex
 * onward, appending them with times shifted by the session time origin, adding their per-point sum
 * to the summary series, and scheduling a feed update. Stacked multi-series feeds start as area
 * charts, all others as lines. Zoom changes go to the owner to sync sibling tabs, and trigger
 * state and export info also come from the owner.
 */
package com.zendeno.frontend.probes.telemetry;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import com.zendeno.chart.options.GraphType;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.ProbeTelemetryResponse;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.SingleProbeData;
import com.zendeno.core.graph.SeriesData;
import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.core.data.stats.ProbeStatistic;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.d.b.charts.GraphTypeController;
import com.zendeno.frontend.d.b.charts.RowModel;
import com.zendeno.frontend.d.b.charts.TimelinePanel;
import com.zendeno.frontend.viewsettings.AbstractTimeAxisSettings;
import com.zendeno.frontend.viewsettings.ProbeTelemetrySettings;
import com.zendeno.frontend.views.BaseView;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.frontend.probe.ProbeCard;
import com.zendeno.session.view.StatisticsView;
import com.zendeno.frontend.ui.BookmarkController;

import java.util.Iterator;
import java.util.List;

public class TelemetryView extends GraphTypeController implements ResponseListener, ViewKeys {

  /**
   * Offset of this group's first series within each response's data vectors.
   */
  private int            groupIndex;
  private ProbeTelemetriesView owner;
  /**
   * A null value makes getGraphType fall back to LINE.
   */
  private GraphType      chartType;

  public final static CliOption GROUP_OPTION = new CliOption("telemetrygroup", "Sets the one-based index of the telemetry group that should be exported. " +
                                                                                    "This refers to the the entries that you see in the drop-down list above the probe telemetry view. " +
                                                                                    "The default value is \"1\".");
  /**
   * Same name as GROUP_OPTION; ProbeTelemetriesView.applyProperties reads the one-based index
   * under this key.
   */
  public static final String GROUP_PROPERTY = "telemetrygroup";


  public TelemetryView(ProbeTelemetriesView owner, ProbeStatistic feed, int groupIndex) {
    super(owner.getProbeView().getConfig(), feed, BaseView.sharedAvailability);
    this.owner = owner;
    this.groupIndex = groupIndex;
    ((FrontendFrame)getSession()).getSessionControl().addMessageHandler(ProbeTelemetryResponse.class, this);

    // Area mode and its buttons are offered only for a stacked feed with more than one series;
    // otherwise the graph is drawn as lines with mode buttons off.
    if (feed.getSeriesList().size() > 1 && feed.isStacked()) {
      chartType = GraphType.AREA;
      setModeButtonsEnabled(true);
    }
    else {
      chartType = GraphType.LINE;
      setModeButtonsEnabled(false);
    }

    // Runs after chartType is set, so the first graph already uses the chosen type.
    refreshGraph();
  }

  @Override
  public void registerView() {
    super.registerView();
    ((FrontendFrame)getSession()).getSessionControl().addTriggerListener(this);
  }

  // Graph type

  @Override
  public GraphType getGraphType() {
    if (chartType == null) return GraphType.LINE;
    return chartType;
  }

  @Override
  public void setGraphType(GraphType newGraphType) {
    chartType = newGraphType;
    refreshGraph();
  }

  protected ProbeTelemetryTab createTelemetryTab() {
    return new ProbeTelemetryTab(this);
  }

  @Override
  protected AbstractTimeAxisSettings createTimeAxisSettings() {
    return new ProbeTelemetrySettings((FrontendFrame)getSession());
  }

  @Override
  public StatisticsView getViewSettings() {
    return ((FrontendFrame)getSession()).getSession2().getProbeTelemetries();
  }

  @Override
  protected RowModel createTimeline() {
    return new BookmarkController(this);
  }

  @Override
  public void onResponse(ResponseEvent evt) {
    ProfilingData response = evt.getResponse();
    // Only telemetry responses are handled; anything else is ignored.
    if (response instanceof ProbeTelemetryResponse) {
      ProbeTelemetryResponse telemetryResponse = (ProbeTelemetryResponse)response;
      applyFeedUpdate(telemetryResponse);
    }
  }

  public ProbeStatistic getFeed() {
    return (ProbeStatistic)getStore();
  }
  
  public AbstractStatistic getStatistic() {
    return getFeed();
  }

  /**
   * The group views share their probe telemetries view's triggers.
   */
  @Override
  public boolean isViewEnabled(String viewKey) {
    return owner.isViewEnabled(viewKey);
  }

  public boolean isSyncEnabled() {
    return true;
  }

  private void applyFeedUpdate(ProbeTelemetryResponse response) {
    FrontendFrame frame = (FrontendFrame)getSession();
    int offset = frame.getSessionView().getTimeOrigin();
    // shift the telemetry times by the session offset
    int[] times = response.getTelemetryTimes().toIntArray();
    for (int i = 0; i < times.length; i++) {
      times[i] += offset;
    }

    ProbeStatistic feed = getFeed();

    for (Iterator it = response.getData().iterator(); it.hasNext(); ) {
      SingleProbeData data = (SingleProbeData)it.next();
      // Only data named with this probe node's key is applied.
      if (data.getName().equals(owner.getProbeView().getNode().getKey())) {
        IntArrayList[] vectors = data.getData();
        int index = 0;
        
        // accumulates all series of this group for the summary entry
        int[] sum = null;
        Iterator entries = feed.getEntries(false);
        while (entries.hasNext()) {
          SeriesData entry = (SeriesData)entries.next();
          // Entry k reads vector groupIndex + k, so with groupIndex 2 and three entries the
          // vectors 2, 3 and 4 are used.
          int[] series = vectors[groupIndex + index].toIntArray();

          if (sum == null) {
            // The sum array is sized from the first series.
            sum = new int[series.length];
          }
          for (int i = 0; i < series.length && i < series.length; i++) {
            // Each point of the sum totals that point across all entries of the group.
            sum[i] = sum[i] + series[i];
          }
          entry.addValues(series, times, data.getStartIndex());
          index++;
        }

        SeriesData summary = feed.getSummary();
        // The summary is fed only when the feed has one and at least one entry supplied values.
        if (summary != null && sum != null) {
          summary.addValues(sum, times, data.getStartIndex());
        }
        // The feed update runs through FeedRefreshTask instead of inline.
        FrontendUtil.invokeSafely(new FeedRefreshTask(this, feed));
      }
    }
  }

  @Override
  protected void addFormatOption(List list) {
    // The group option is listed before the options of the superclass.
    list.add(GROUP_OPTION);
    super.addFormatOption(list);
  }

  @Override
  protected void addHtmlItems(List list) {
    ((ProbeCard) owner.getProbeView().getSession()).addProbeInfo(list);
    owner.addGroupInfo(list);
    super.addHtmlItems(list);
  }

  protected String getViewTypeName() {
    return "telemetryView";
  }

  @Override
  public String getTitle() {
    return "Probe Telemetry";
  }

  @Override
  public void onUpdate() {
    // Reports this tab's zoom level to the owner, which applies it to every other group's tab.
    owner.syncOtherViews(((ProbeTelemetryTab)getCanvas()).getZoomLevel(), this);
  }

  @Override
  protected TimelinePanel createCanvas() {
    return createTelemetryTab();
  }
}
