/*
 * Time-based hot spot dialog for probe data: it binds the inherited time scale, signature and
 * difference options to the probe hot spot settings from ConfigManager and supplies the dialog
 * title. getSignatureSettings and getSettings both resolve to that single scale settings object.
 */
package com.zendeno.frontend.comparison.settings;

import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.config.ConfigManager;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.settings.view.AbstractSignatureSettings;
import com.zendeno.settings.view.ScaleSettings;

public class ProbeHotSpotSettingsPanel extends AbstractTimeSettingsPanel {

    public ProbeHotSpotSettingsPanel(ComparisonFrame primaryFrame) {
        super(primaryFrame);
    }

    @Override
    public ScaleSettings getScaleSettings() {
        // This is fetched through ConfigManager on every call, so the base hooks keep no copy of
        // their own.
        return ConfigManager.getInstance().getAgentSettings().getProbeHotspotSettings();
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("probe.hot.spot.comparison.view.settings.title");
    }

    @Override
    public AbstractSignatureSettings getSignatureSettings() {
        return getScaleSettings();
    }

    @Override
    public ViewSettings getSettings() {
        return getScaleSettings();
    }

}
