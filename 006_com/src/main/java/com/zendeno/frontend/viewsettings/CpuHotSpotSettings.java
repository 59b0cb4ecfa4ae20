/*
 * Abstract node settings dialog for the CPU hot spot view. It points the shared node settings at
 * the session's hot spots view, sets the title after the base layout, and turns off both the
 * inherent-time option and the threshold row. The settings host must be a FrontendFrame.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.view.Metric;

public abstract class CpuHotSpotSettings extends AbstractNodeSettings {
    private static final String SETTINGS_KEY = "zendeno.views.cpu.hotspots.settings";

    public CpuHotSpotSettings(FrontendFrame frame) {
        super(frame);
    }

    @Override
    protected String getHelpKey() {
        return SETTINGS_KEY;
    }

    @Override
    protected Metric getNodeSettings() {
        return ((FrontendFrame) getSettingsHost()).getSession2().getHotspotsView();
    }

    @Override
    protected void layoutContent() {
        super.layoutContent();
        setTitle("Hot Spot View Settings");
    }

    @Override
    protected boolean showsInherentTime() {
        return false;
    }

    @Override
    protected boolean showsThresholdRow() {
        return false;
    }
}
