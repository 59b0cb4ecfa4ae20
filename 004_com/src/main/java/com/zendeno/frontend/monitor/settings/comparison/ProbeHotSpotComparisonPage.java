/*
 * Settings dialog for the probe hot spot comparison view. It reuses the time-based hot spot page
 * and supplies only its title and the HotSpotComparisonSettings object from the global
 * ConfigManager, which every settings getter returns.
 */
package com.zendeno.frontend.monitor.settings.comparison;

import com.zendeno.config.ConfigManager;
import com.zendeno.backend.settings.ComparisonConfig;
import com.zendeno.backend.settings.comparison.HotSpotComparisonSettings;
import com.zendeno.backend.settings.comparison.HotSpotDiffSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.CompareIcons;

public class ProbeHotSpotComparisonPage extends TimeHotSpotComparisonPage {
	public ProbeHotSpotComparisonPage(CompareIcons frontend) {
		super(frontend);
	}

	@Override
	public HotSpotComparisonSettings getHotSpotComparisonSettings() {
		// Fetched anew on each call, so base load and save act on the current instance.
		return ConfigManager.getInstance().getComparisonViewSettings().getProbeHotSpotComparison();
	}

	@Override
	protected String getViewTitle() {
		return FrontendMessages.getMessage("probe.hot.spot.comparison.view.settings.title");
	}

	@Override
	public HotSpotDiffSettings getHotSpotSettings() {
		// Same object as the comparison settings, so the base options and the scale are stored
		// together.
		return getHotSpotComparisonSettings();
	}

	@Override
	public ComparisonConfig getSettings() {
		return getHotSpotComparisonSettings();
	}
}
