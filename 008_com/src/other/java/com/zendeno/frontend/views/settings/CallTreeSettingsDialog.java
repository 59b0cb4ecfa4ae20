/*
 * Configures the shared tree settings dialog for the CPU call tree view. It supplies the settings
 * key, reads its HotspotsView from the window's call tree settings, and reports tree mode with
 * nodes expanded by default.
 */
package com.zendeno.frontend.views.settings;

import com.zendeno.frontend.MainWindow;
import com.zendeno.view.settings.HotspotsView;

public class CallTreeSettingsDialog extends TreeSettingsDialog {
    private static final String CALL_TREE_SETTINGS_KEY = "zendeno.views.cpu.invocation.settings";

    public CallTreeSettingsDialog(MainWindow window) {
        super(window);
    }

    @Override
    protected String getSettingsKey() {
        return CALL_TREE_SETTINGS_KEY;
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // This runs after the superclass layout, so it replaces any title set there.
        setTitle("Call Tree View Settings");
    }

    @Override
    protected HotspotsView getHotSpotSettings() {
        return getWindow().getSettings2().getCallTreeSettings();
    }

    /**
     * Both flags are true here, whereas the hot spots dialog returns false for both.
     */
    @Override
    protected boolean isTreeMode() {
        return true;
    }

    @Override
    protected boolean isExpandedByDefault() {
        return true;
    }
}
