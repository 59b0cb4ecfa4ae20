/*
 * Chart canvas for one TelemetryView: on construction it initializes its components and attaches
 * to the view, enables zoom, turns off computed scales, and takes its initial zoom from the
 * session's time origin. ProbeTelemetriesView.syncOtherViews sets its zoom level to match sibling
 * tabs.
 */
package com.zendeno.frontend.probes.telemetry;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.d.b.charts.GraphRenderer;
import com.zendeno.frontend.i.windows.ThreadViewUtil;

public class ProbeTelemetryTab extends GraphRenderer {

  public ProbeTelemetryTab(TelemetryView telemetryView) {
    super(telemetryView);
    initComponents();
    ThreadViewUtil.attachView(this, telemetryView);
  }

  @Override
  protected boolean computeScales() {
    return false;
  }

  @Override
  protected boolean supportsZoom() {
    return true;
  }

  @Override
  public int getInitialZoom() {
    return ((FrontendFrame)getSession()).getSessionView().getTimeOrigin();
  }
}
