/*
 * Settings dialog for probe telemetries. One session settings object is returned as the graph type
 * settings, the chart settings and the time-based settings.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.view.ChartSettings;
import com.zendeno.view.GraphTypeSettings;
import com.zendeno.view.TimeBasedViewSettings;

public class ProbeTelemetryViewSettings extends AbstractGraphTypeSettings {
  public ProbeTelemetryViewSettings(SessionFrame frame) {
    super(frame);
    setupDialog();
  }

  protected GraphTypeSettings getSettings4() {
    // Each call reads the object again from the session configuration.
    return getOwner2().getSessionConf().getProbeTelemetrySettings();
  }

  protected String getTitleName() {
    return "Probe Telemetries";
  }

  protected ChartSettings createTimeAxisPanel() {
    return getSettings4();
  }

  protected TimeBasedViewSettings getSessionSettings() {
    return getSettings4();
  }
}
