/*
 * Settings dialog for the CPU hot spot comparison. It reuses the time-difference dialog and points
 * it at the hot spot comparison object from the ConfigStore singleton's extra store.
 * getTimeDifferenceModel, getModel and onShown all return that object, so the base reads and
 * writes the same settings that onShown reports.
 */
package com.zendeno.frontend.comparison.settings;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.view.ViewBase;
import com.zendeno.session.views.comparison.HotSpotComparison;

public class CpuHotSpotComparisonSettings extends TimeDifferenceSettings {
    private static final String SETTINGS_KEY = "zendeno.comparisons.cpu.hotspots.settings";

    public CpuHotSpotComparisonSettings(SnapshotComparisonFrame frame) {
        super(frame);
    }

    @Override
    public String getHelpKey() {
        return SETTINGS_KEY;
    }

    @Override
    public HotSpotComparison getTimeDifferenceModel() {
        return ConfigStore.getInstance().getExtraStore().getCpuHotSpots();
    }

    @Override
    protected String getWindowTitle() {
        return "CPU Hot Spot Comparison View Settings";
    }

    @Override
    public HotSpotComparison getModel() {
        return getTimeDifferenceModel();
    }

    @Override
    public ViewBase onShown() {
        return getTimeDifferenceModel();
    }
}
