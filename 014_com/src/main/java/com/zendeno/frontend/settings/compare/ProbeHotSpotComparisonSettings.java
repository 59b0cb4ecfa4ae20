/*
 * Binds the time hot-spot comparison dialog to the probe hot-spot comparison settings held in the
 * ProfilerConfig singleton's options, and gives the dialog its title.
 */
package com.zendeno.frontend.settings.compare;

import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.view.ViewSettingsBase;
import com.zendeno.view.config.difference.HotspotsBaseSettings;
import com.zendeno.view.config.difference.TimeScaleSettings;

public class ProbeHotSpotComparisonSettings extends TimeHotSpotComparisonSettings {

	public ProbeHotSpotComparisonSettings(AnalysisHost owner) {
		super(owner);
	}

	@Override
	public TimeScaleSettings getTimeSettings() {
		return ProfilerConfig.getInstance().getOptions().getProbeHotspotComparisonSettings();
	}

	@Override
	protected String getViewTitle() {
		return "Probe Hot Spot Comparison View Settings";
	}

  /**
   * Both getters return the object from getTimeSettings, so the hot-spot fields and the time scale
   * are saved into one settings object.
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
