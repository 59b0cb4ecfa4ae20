/*
 * Settings dialog for the probe tracker built on AbstractViewSettings, handing the session's probe
 * tracker StatisticsView to the base class through both createTimeAxisPanel and getSettings.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.session.view.GraphView;
import com.zendeno.session.view.StatisticsView;
import com.zendeno.session.view.TimeAxisView;
import com.zendeno.frontend.FrontendFrame;

public class ProbeTrackerSettings extends AbstractViewSettings {

    private static final String settingsKey = "zendeno.views.probes.timeLine";

    public ProbeTrackerSettings(FrontendFrame frontend) {
        super(frontend);

        buildDialog();
    }

    /**
     * Looked up through the host frame's session on every call; a host that isn't a FrontendFrame
     * makes the cast throw ClassCastException.
     */
    protected StatisticsView getTrackerSettings() {
        return ((FrontendFrame) getSettingsHost()).getSession2().getProbeTracker();
    }

    @Override
    protected String getTitleName() {
        return "Probe tracker";
    }

    @Override
    protected String getHelpKey() {
        return settingsKey;
    }

    @Override
    protected GraphView createTimeAxisPanel() {
        return getTrackerSettings();
    }

    @Override
    protected TimeAxisView getSettings() {
        return getTrackerSettings();
    }
}
