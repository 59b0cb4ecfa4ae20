package com.zendeno.frontend.viewsettings;

import com.zendeno.config.views.GraphView;
import com.zendeno.config.views.StatisticsView;
import com.zendeno.config.views.TimeAxisModel;
import com.zendeno.frontend.FrontendFrame;

/**
 * Dialog for the tracker statistics. Its help key is the same one ProbeTimeLineSettings uses.
 */
public class ProbeTrackerSettings extends AbstractViewSettings {

    private static final String settingsKey = "zendeno.views.probes.timeLine";

    public ProbeTrackerSettings(FrontendFrame frontend) {
        super(frontend);

        buildDialog();
    }

    /**
     * The tracker statistics object serves as both graph view settings and time-axis settings.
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
    protected GraphView getGraphViewSettings() {
        return getTrackerSettings();
    }

    @Override
    protected TimeAxisModel getSettings() {
        return getTrackerSettings();
    }
}
