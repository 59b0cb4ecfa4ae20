/*
 * Timeline row model that shows the locking history as a telemetry chart for a
 * LockingHistoryPanel, built on the host's history model. The chart comes from createChart through
 * createGraph, which builds a TimeLineGraph, and the settings come from createSettings through
 * createDataSource, which reads the telemetry settings. The view allows a single selected interval
 * and always reports a fixed preferred size. refreshTimeline and refresh each move the chart's
 * start offset, from the session panel and from the time model respectively.
 */
package com.zendeno.frontend.lockgraph;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.chart.AbstractTimeRuler;
import com.zendeno.frontend.common.display.chart.IntervalSelection;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.views.TimelineRowModel;
import com.zendeno.view.settings.MonitorHistoryTelemetrySettings;
import com.zendeno.view.settings.TimelineViewSettings;

import java.awt.Dimension;

import javax.swing.SwingUtilities;

public class TelemetryView extends TimelineRowModel {
  public final static String TELEMETRY = "telemetry";
  private static final Dimension PREFERRED_SIZE = new Dimension(100, 150);
  
  private LockingHistoryPanel host;
  
  public TelemetryView(LockingHistoryPanel host) {
    super(host.getHistoryModel());
    this.host = host;
    setTitle(MonitorMessages.getMessage("monitor.history.graph.time.line.view.title"));
  }
  
  @Override
  protected String getCardName() {
    return TELEMETRY;
  }
  
  public LockingHistoryPanel getHost() {
    return host;
  }
  
  public void refreshTimeline() {
    // The lock is held only while the task is queued; the runnable itself runs later on the event
    // thread without it.
    synchronized (getLock()) {
      SwingUtilities.invokeLater(() -> {
            FrontendContext frontend = (FrontendContext)getOwner();
            SessionPanel sessionPanel = frontend.getSessionPanel();
            AbstractTimeRuler chart = (AbstractTimeRuler) getChart();
            // Example: elapsed time 500 and session offset 200 give a start offset of 300; the
            // wait cursor is cleared afterwards.
            chart.setStartOffset(sessionPanel.getElapsedTime() - sessionPanel.getOffset());
            clearWaitCursor();
          });
    }
  }
  
  protected TimeLineGraph createGraph() {
    return new TimeLineGraph(this);
  }
  
  protected MonitorHistoryTelemetrySettings createDataSource() {
    return getTelemetrySettings().getTelemetry();
  }

  @Override
  protected String getDataKey() {
    return getTelemetrySettings().getSettings().getIdentifier();
  }
  
  /**
   * Registers no listeners.
   */
  @Override
  protected void installListeners() {
  }
  
  @Override
  public Dimension getPreferredSize() {
    return PREFERRED_SIZE;
  }
  
  @Override
  public IntervalSelection.IntervalMode getIntervalMode() {
    return IntervalSelection.IntervalMode.SINGLE_INTERVAL;
  }

  public void refresh() {
    updateOffset();
  }

  private void updateOffset() {
    // Example: a time base of 1,200,000 gives 120, and with a current chart start offset of 20 the
    // new start offset is 100.
    int offsetInSecs = (int) (((FrontendContext) getOwner()).getTimeModel().getTimeBase() / 10000L);
    AbstractTimeRuler chart = (AbstractTimeRuler) getChart();
    chart.setStartOffset(offsetInSecs - chart.getStartOffset());
  }

  @Override
  protected TimelineViewSettings createSettings() {
    return createDataSource();
  }

  @Override
  protected AbstractTimeRuler createChart() {
    return createGraph();
  }
}
