/*
 * Hot spot settings dialog bound to the session's probe hot spot settings, with its own title.
 * Whether hot spots are enabled is fixed by the constructor argument rather than read from the
 * session.
 */
package com.zendeno.frontend.monitor.settings;

import com.zendeno.backend.settings.HotSpotProbeSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

public class ProbeHotSpotSettingsDialog extends HotSpotSettings {

  private boolean hotSpotEnabled;

  public ProbeHotSpotSettingsDialog(MainWindow mainWindow, boolean hotSpotEnabled) {
    super(mainWindow);
    this.hotSpotEnabled = hotSpotEnabled;
  }

  @Override
  protected HotSpotProbeSettings getModel() {
    return getSession().getHotSpotProbeSettings();
  }

  @Override
  protected boolean isHotSpotEnabled() {
    return hotSpotEnabled;
  }

  @Override
  protected void setupContent() {
    super.setupContent();

    setTitle(FrontendMessages.getMessage("probe.hot.spot.view.settings.title"));
  }

}
