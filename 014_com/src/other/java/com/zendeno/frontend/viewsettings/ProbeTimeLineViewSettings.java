/*
 * Background-row settings dialog for the probe time line. It reads the session's probe time-line
 * settings and sets its own title after the base layout.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.view.BackgroundViewSettings;
import com.zendeno.view.TimeBasedViewSettings;

public class ProbeTimeLineViewSettings extends BackgroundSettingsBase {
  public ProbeTimeLineViewSettings(SessionFrame frame) {
    super(frame);
    setupDialog();
  }

  protected BackgroundViewSettings createTimeAxisPanel() {
    return getOwner2().getSessionConf().getProbeTimeLineSettings();
  }

  protected void buildLayout() {
    super.buildLayout();
    // Set after the inherited layout so this title is kept.
    setTitle("Probe Time Line View Settings");
  }

  protected TimeBasedViewSettings getSessionSettings() {
    return createTimeAxisPanel();
  }
}
