/*
 * An abstract tree settings dialog for the CPU hot spots view. It supplies a settings key, reads
 * its HotspotsView from the window's hot spots settings, and reports a flat, not-expanded mode.
 * Subclasses can override the key and the settings source, as the probe variant does.
 */
package com.zendeno.frontend.views.settings;

import com.zendeno.frontend.MainWindow;
import com.zendeno.view.settings.HotspotsView;

public abstract class HotSpotsSettingsDialog extends TreeSettingsDialog {
    private static final String HOT_SPOTS_SETTINGS_KEY = "zendeno.views.cpu.hotspots.settings";

    public HotSpotsSettingsDialog(MainWindow window) {
        super(window);
    }

    @Override
    protected String getSettingsKey() {
        return HOT_SPOTS_SETTINGS_KEY;
    }

    @Override
    protected HotspotsView getHotSpotSettings() {
        return getWindow().getSettings2().getHotspotsSettings();
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // The superclass layout runs first, so this title replaces any set there. Subclasses can
        // set their own title after calling this method.
        setTitle("Hot Spot View Settings");
    }

    /**
     * Both flags are false here, the opposite of the call tree dialog.
     */
    @Override
    protected boolean isTreeMode() {
        return false;
    }

    @Override
    protected boolean isExpandedByDefault() {
        return false;
    }

}
