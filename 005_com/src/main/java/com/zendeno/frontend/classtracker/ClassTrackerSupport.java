/*
 * Chart support for the class tracker view: it attaches itself to the view through TelemetryHelper
 * when built, and hands data presence, option count and listener registration on show to
 * TelemetryHelper.
 */
package com.zendeno.frontend.classtracker;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.chart2.TelemetryChart;
import com.zendeno.frontend.probeview.TelemetryHelper;

public class ClassTrackerSupport extends TelemetryChart<FrontendContext> {

  public ClassTrackerSupport(ClassTrackerView view) {
    super(view);
    TelemetryHelper.attachTo(this, view);
  }

  @Override
  public void onShow() {
    super.onShow();
    TelemetryHelper.registerListeners(this);
  }

  @Override
  protected boolean hasData() {
    return TelemetryHelper.hasSessionConf(this);
  }

  @Override
  public int getOptionCount() {
    return TelemetryHelper.getOptionCount(this);
  }

}
