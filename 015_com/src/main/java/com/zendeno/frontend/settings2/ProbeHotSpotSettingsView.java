/*
 * Call-tree settings dialog bound to the probe hot spot settings. It reports a constructor flag
 * through isHotSpotOnly and sets its own title once the base controls are set up.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.settings.view.TraceViewSettings;

public class ProbeHotSpotSettingsView extends CallTreeViewBase {
    private boolean hotSpotOnly;

    public ProbeHotSpotSettingsView(FrontendContext frontend, boolean hotSpotOnly) {
        super(frontend);

        this.hotSpotOnly = hotSpotOnly;
    }

    @Override
    protected TraceViewSettings getCallTreeSettings() {
        return getSessionSettings().getProbeHotspots();
    }

    @Override
    protected boolean isHotSpotOnly() {
        return hotSpotOnly;
    }

    @Override
    protected void setupControls() {
        super.setupControls();

        setTitle("Probe Hot Spot View Settings");
    }
}
