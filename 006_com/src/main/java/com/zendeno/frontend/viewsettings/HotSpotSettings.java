/*
 * Reuses the CPU hot spot settings dialog for probe hot spots by supplying the session's probe
 * hotspot Metric and a different title.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.session.view.Metric;
import com.zendeno.frontend.FrontendFrame;

public class HotSpotSettings extends CpuHotSpotSettings {

    public HotSpotSettings(FrontendFrame frontend) {
        super(frontend);
    }

    @Override
    protected String getHelpKey() {
        return "zendeno.views.probes.hotSpots";
    }

    @Override
    protected Metric getNodeSettings() {
        return ((FrontendFrame) getSettingsHost()).getSession2().getProbeHotspots();
    }

    @Override
    protected void layoutContent() {
        super.layoutContent();
        // Set after super.layoutContent, so it replaces any title set there.
        setTitle("Probe Hot Spot View Settings");
    }
}
