/*
 * Time-based settings dialog for the monitor history telemetry. One session settings object
 * supplies all of the FilterModel options.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.view.MonitorHistoryTelemetrySettings;
import com.zendeno.view.TimeBasedViewSettings;

public class MonitorHistoryTelemetryViewSettings extends FilterModel<SessionFrame> {
  public MonitorHistoryTelemetryViewSettings(SessionFrame frame) {
    super(frame);
    setupDialog();
  }

  protected MonitorHistoryTelemetrySettings createTimeAxisPanel() {
    MonitorHistoryTelemetrySettings timeAxisPanel = getOwner2().getSessionConf().getMonitorHistoryTelemetrySettings();
    return timeAxisPanel;
  }

  protected TimeBasedViewSettings getSessionSettings() {
    // The same object is returned whenever either accessor is called.
    return createTimeAxisPanel();
  }
}
