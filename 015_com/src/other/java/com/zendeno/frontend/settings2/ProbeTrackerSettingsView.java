/*
 * Chart settings dialog for the probe tracker, with the chart named "Probe tracker". A single
 * ProbeSettings object from the session settings, fetched anew on each call, serves as both the
 * chart and the view settings. The constructor calls initDialog after super.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.settings.view.ClassTrackerSettings;
import com.zendeno.settings.view.OverviewSettings;
import com.zendeno.settings.view.ProbeSettings;

public class ProbeTrackerSettingsView extends AbstractChartSettings<FrontendContext> {

    public ProbeTrackerSettingsView(FrontendContext frontend) {
        super(frontend);

        initDialog();
    }

    protected ProbeSettings getTrackerSettings() {
        return getSessionSettings().getProbeTracker();
    }

    @Override
    protected String getChartName() {
        return "Probe tracker";
    }

    @Override
    protected ClassTrackerSettings getChartSettings() {
        return getTrackerSettings();
    }

    @Override
    protected OverviewSettings getViewSettings() {
        return getTrackerSettings();
    }
}
