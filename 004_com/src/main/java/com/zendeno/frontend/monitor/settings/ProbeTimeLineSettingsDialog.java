/*
 * Threshold settings dialog for the probe time line, with its own title. The session's
 * TimeLineSettings object serves both as the time line settings and as the monitor thresholds, so
 * both parts of the dialog edit the same object.
 */
package com.zendeno.frontend.monitor.settings;

import com.zendeno.backend.settings.MonitorThresholds;
import com.zendeno.backend.settings.TimeLineSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

public class ProbeTimeLineSettingsDialog extends ThresholdSettingsDialogBase {

  public ProbeTimeLineSettingsDialog(MainWindow mainWindow) {
    super(mainWindow);

    initDialog();
  }

  @Override
  protected TimeLineSettings getTimeLineSettings() {
    return getSession().getTimeLineSettings();
  }

  @Override
  protected void setupContent() {
    super.setupContent();

    setTitle(FrontendMessages.getMessage("probe.time.line.view.settings.title"));
  }

  @Override
  protected MonitorThresholds getMonitorThresholds() {
    return getTimeLineSettings();
  }

}
