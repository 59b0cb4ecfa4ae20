/*
 * Binds the time hot-spot comparison dialog to the CPU hot-spot comparison settings held in the
 * ProfilerConfig singleton's options, and gives the dialog its title.
 */
package com.zendeno.frontend.settings.compare;

import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.view.ViewSettingsBase;
import com.zendeno.view.config.difference.HotspotsBaseSettings;
import com.zendeno.view.config.difference.TimeScaleSettings;

public class CpuHotSpotComparisonSettings extends TimeHotSpotComparisonSettings {

  public CpuHotSpotComparisonSettings(AnalysisHost owner) {
    super(owner);
  }

  @Override
  public TimeScaleSettings getTimeSettings() {
    return ProfilerConfig.getInstance().getOptions().getCpuHotspotComparisonSettings();
  }

  @Override
  protected String getViewTitle() {
    return "CPU Hot Spot Comparison View Settings";
  }

  /**
   * Returns the same object as getTimeSettings, so the time scale and the hot-spot options are
   * saved into a single settings instance.
   */
  @Override
  public HotspotsBaseSettings getHotspotsSettings() {
    return getTimeSettings();
  }

  @Override
  public ViewSettingsBase getSettings() {
    return getTimeSettings();
  }
}
