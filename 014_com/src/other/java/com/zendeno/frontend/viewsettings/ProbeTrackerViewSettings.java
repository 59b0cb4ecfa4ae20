/*
 * Chart settings dialog for the probe tracker. It returns one session settings object for both the
 * chart settings and the time-based settings.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.view.ChartSettings;
import com.zendeno.view.GraphTypeSettings;
import com.zendeno.view.TimeBasedViewSettings;

public class ProbeTrackerViewSettings extends AbstractChartSettings<SessionFrame> {
  public ProbeTrackerViewSettings(SessionFrame frame) {
    super(frame);
    setupDialog();
  }

  protected GraphTypeSettings getTrackerSettings() {
    // Read from the session configuration on each call.
    return getOwner2().getSessionConf().getProbeTrackerSettings();
  }

  protected String getTitleName() {
    return "Probe tracker";
  }

  protected ChartSettings createTimeAxisPanel() {
    return getTrackerSettings();
  }

  protected TimeBasedViewSettings getSessionSettings() {
    return getTrackerSettings();
  }
}
