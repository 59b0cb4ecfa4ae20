/*
 * Probe settings dialog for the probe tracker. The session's tracker ProbeSettings is returned
 * both as the telemetry config and as the monitor thresholds, so edits through either land on the
 * same object. The title is the core message for the tracker telemetry type.
 */
package com.zendeno.frontend.monitor.settings;

import com.zendeno.backend.settings.MonitorThresholds;
import com.zendeno.backend.settings.ProbeSettings;
import com.zendeno.backend.settings.TelemetryConfig;
import com.zendeno.core.CoreMessages;
import com.zendeno.frontend.MainWindow;

public class ProbeTrackerSettingsDialog extends ProbeSettingsDialogBase<MainWindow> {

  public ProbeTrackerSettingsDialog(MainWindow mainWindow) {
    super(mainWindow);

    initDialog();
  }

  protected ProbeSettings getTrackerSettings() {
    return getSession().getProbeTrackerSettings();
  }

  @Override
  protected String getTelemetryTitle() {
    return CoreMessages.getString("telemetry.type.probe.tracker");
  }

  @Override
  protected TelemetryConfig getTelemetryConfig() {
    return getTrackerSettings();
  }

  @Override
  protected MonitorThresholds getMonitorThresholds() {
    return getTrackerSettings();
  }

}
