/*
 * Hot spot variant of NodeViewSettingsDialog. It edits the session's CPU hot spot settings, which
 * share the CpuCallTreeSettings type, and omits both the inherent time check box and the threshold
 * panel.
 */
package com.zendeno.frontend.settings;

import com.zendeno.frontend.MainFrame;

public class CpuHotSpotsSettingsDialog extends NodeViewSettingsDialog {
    private static final String TAG_KEY = "zendeno.views.cpu.hotspots.settings";

    public CpuHotSpotsSettingsDialog(MainFrame owner) {
        super(owner);
    }

    protected String getSettingsKey() {
        return TAG_KEY;
    }
    
    protected CpuCallTreeSettings getSettings() {
        return getOwner().getSession().getCpuHotSpotSettings();
    }

    protected void layoutDialog() {
        super.layoutDialog();
        setTitle("Hot Spot View Settings");
    }

    protected boolean isInherentTimeShown() {
        return false;
    }

    protected boolean hasThresholdPanel() {
        return false;
    }
}
