/*
 * Telemetry settings dialog for probe telemetries. A single ProbeSettings object from the session
 * serves as the probe settings, the telemetry config and the monitor thresholds. All three views
 * therefore read and write the same object, which is fetched from the session again on each call.
 */
package com.zendeno.frontend.monitor.settings;

import com.zendeno.backend.settings.MonitorThresholds;
import com.zendeno.backend.settings.ProbeSettings;
import com.zendeno.backend.settings.TelemetryConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

public class ProbeTelemetriesSettingsDialog extends TelemetrySettingsDialogBase {

  public ProbeTelemetriesSettingsDialog(MainWindow mainWindow) {
    super(mainWindow);

    initDialog();
  }

  @Override
  protected ProbeSettings getProbeSettings() {
    return getSession().getProbeTelemetrySettings();
  }

  @Override
  protected String getTelemetryTitle() {
    return FrontendMessages.getMessage("probe.telemetries.view.title");
  }

  @Override
  protected TelemetryConfig getTelemetryConfig() {
    return getProbeSettings();
  }

  @Override
  protected MonitorThresholds getMonitorThresholds() {
    return getProbeSettings();
  }

}
