/*
 * Reuses the hot spots dialog for probe hot spots by overriding its settings key, its settings
 * source and its title.
 */
package com.zendeno.frontend.views.settings;

import com.zendeno.frontend.MainWindow;
import com.zendeno.view.settings.HotspotsView;

public class ProbeHotSpotsSettingsDialog extends HotSpotsSettingsDialog {
    public ProbeHotSpotsSettingsDialog(MainWindow window) {
        super(window);
    }

    @Override
    protected String getSettingsKey() {
        return "zendeno.views.probes.hotSpots";
    }

    @Override
    protected HotspotsView getHotSpotSettings() {
        return getWindow().getSettings2().getProbeHotspotsSettings();
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // Runs after the parent's layoutComponents, which sets "Hot Spot View Settings", so this
        // later call determines the title shown.
        setTitle("Probe Hot Spot View Settings");
    }

}
