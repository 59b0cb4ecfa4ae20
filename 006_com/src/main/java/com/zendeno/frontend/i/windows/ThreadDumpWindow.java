/*
 * Telemetry view whose canvas is a StatisticsTab and whose timeline rows come from a
 * BookmarkController. Session and selection hooks delegate to ThreadViewUtil: the constructor
 * registers the current store for session status messages, session start may reload the store and
 * refreshes the canvas, and selection requests telemetry while a session runs. Graph settings come
 * from the session config for this view's telemetry type.
 */
package com.zendeno.frontend.i.windows;

import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.d.b.charts.AbstractView;
import com.zendeno.frontend.d.b.charts.RowModel;
import com.zendeno.frontend.d.b.charts.TimelinePanel;
import com.zendeno.frontend.viewsettings.AbstractTimeAxisSettings;
import com.zendeno.frontend.viewsettings.TelemetrySettings;
import com.zendeno.frontend.views.TelemetryView;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.frontend.ui.BookmarkController;
import com.zendeno.session.Session;
import com.zendeno.session.view.GraphView;


public class ThreadDumpWindow extends AbstractView implements ViewKeys {

  /**
   * Shared by all instances and returned by getViewSettings while the frame has no session config.
   */
  private static final GraphView EMPTY_SNAPSHOT = new GraphView(null);

  public ThreadDumpWindow(TelemetryView parentView,
      AbstractStatistic statistic, IconResources iconResources) {
    super(parentView, statistic, iconResources);
    ThreadViewUtil.registerListener(this);
  }

  protected StatisticsTab createPanel() {
    return new StatisticsTab(this);
  }

  protected AbstractTimeAxisSettings createTimeAxisSettings() {
    return new TelemetrySettings((FrontendFrame) getSession(), getTelemetryType());
  }

  public void onClear() {
    super.onClear();
    refreshGraph();
  }

  public void onSessionStart() {
    super.onSessionStart();
    ThreadViewUtil.finishSession(this);
  }

  public GraphView getViewSettings() {
    Session config = ((FrontendFrame) getSession()).getSession2();
    if (config == null) {
      return EMPTY_SNAPSHOT;
    }
    return config.getGraphView(getTelemetryType());
  }

  protected RowModel createTimeline() {
    return new BookmarkController(this);
  }

  public void onSelected() {
    super.onSelected();
    ThreadViewUtil.startSessionIfNeeded(this);
  }

  @Override
  public int getPriority() {
    // The priority is the frame's profiled method count.
    return ThreadViewUtil.getStatus(this);
  }

  @Override
  public boolean isViewEnabled(String key) {
    // Enabled only for the "telemetry" key while the view is showing or displayable.
    return ThreadViewUtil.isTelemetryVisible(key, this);
  }

  @Override
  protected void layoutPanel() {
    super.layoutPanel();
  }

  @Override
  protected TimelinePanel createCanvas() {
    // ThreadViewUtil.finishSession casts the canvas to GraphComponent, so the StatisticsTab
    // returned here must be one.
    return createPanel();
  }
}
