/*
 * Supplies the CPU hot spot comparison settings page by pointing the hot spot comparison base view
 * at the CPU hot spot settings from the ConfigManager singleton and giving the page its own title.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.config.ConfigManager;
import com.zendeno.config.view.ViewSettings;
import com.zendeno.config.view.comparison.HotSpotComparisonSettings;
import com.zendeno.config.view.comparison.MethodHotSpotComparisonSettings;
import com.zendeno.frontend.comparison2.ComparisonFrame;
import com.zendeno.frontend.FrontendMessages;

public class CpuHotSpotComparisonView extends HotSpotComparisonView {

    public CpuHotSpotComparisonView(ComparisonFrame parent) {
        super(parent);
    }

    @Override
    public MethodHotSpotComparisonSettings getHotSpotComparisonSettings() {
        return ConfigManager.getInstance().getOptions().getCpuHotSpotSettings();
    }

    @Override
    protected String getSettingsTitle() {
        return FrontendMessages.getMessage("cpu.hot.spot.comparison.view.settings.title");
    }

    /**
     * This method and getModel return the same CPU hot spot settings object that
     * getHotSpotComparisonSettings looks up.
     */
    @Override
    public HotSpotComparisonSettings getComparisonSettings() {
        return getHotSpotComparisonSettings();
    }

    @Override
    public ViewSettings getModel() {
        return getHotSpotComparisonSettings();
    }


}
