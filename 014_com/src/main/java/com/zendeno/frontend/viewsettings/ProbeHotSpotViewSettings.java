/*
 * Hot-spot settings dialog for probe hot spots, bound to the session's probe hot-spot
 * CallTreeSettings. It answers hasTimeScale with a flag fixed at construction and sets its own
 * title after the base layout.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.view.CallTreeSettings;

public class ProbeHotSpotViewSettings extends HotSpotSettingsBase {
  private boolean hideUnusedOptions;

  public ProbeHotSpotViewSettings(SessionFrame owner, boolean hideUnusedOptions) {
    super(owner);
    this.hideUnusedOptions = hideUnusedOptions;
  }

  protected CallTreeSettings getSettings3() {
    return getOwner2().getSessionConf().getProbeHotSpotSettings();
  }

  protected boolean hasTimeScale() {
    // Returns the hideUnusedOptions flag given to the constructor.
    return hideUnusedOptions;
  }

  protected void buildLayout() {
    super.buildLayout();
    // Set after the base layout, so this title takes precedence.
    setTitle("Probe Hot Spot View Settings");
  }
}
