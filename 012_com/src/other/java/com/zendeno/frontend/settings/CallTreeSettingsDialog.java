/*
 * Call tree variant of NodeViewSettingsDialog. It edits the session's CPU call tree settings,
 * shows the inherent time check box and includes the display threshold panel.
 */
package com.zendeno.frontend.settings;

import com.zendeno.frontend.MainFrame;

public class CallTreeSettingsDialog extends NodeViewSettingsDialog {
    private static final String SETTINGS_KEY = "zendeno.views.cpu.invocation.settings";

    public CallTreeSettingsDialog(MainFrame owner) {
        super(owner);
    }

    protected String getSettingsKey() {
        return SETTINGS_KEY;
    }

    protected void layoutDialog() {
        super.layoutDialog();

        // The title is set after the inherited layout has run.
        setTitle("Call Tree View Settings");
    }

    protected CpuCallTreeSettings getSettings() {
        return getOwner().getSession().getCpuCallTreeSettings();
    }

    protected boolean isInherentTimeShown() {
        return true;
    }

    protected boolean hasThresholdPanel() {
        return true;
    }
}
