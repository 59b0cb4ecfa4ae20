/*
 * Time-based hot spot dialog for CPU data: it points the inherited time scale, signature and
 * difference options at the CPU hot spot settings from ConfigManager and supplies the dialog
 * title. getSignatureSettings and getSettings both return that scale settings object, as
 * AbstractTimeSettingsPanel does.
 */
package com.zendeno.frontend.comparison.settings;

import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.config.ConfigManager;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.settings.view.AbstractSignatureSettings;
import com.zendeno.settings.view.ScaleSettings;

public class CpuHotSpotSettingsPanel extends AbstractTimeSettingsPanel {

    public CpuHotSpotSettingsPanel(ComparisonFrame primaryFrame) {
        super(primaryFrame);
    }

    @Override
    public ScaleSettings getScaleSettings() {
        // This is read through ConfigManager each time, so each base hook works on the CPU hot
        // spot settings current at that call.
        return ConfigManager.getInstance().getAgentSettings().getCpuHotspotSettings();
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("cpu.hot.spot.comparison.view.settings.title");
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
