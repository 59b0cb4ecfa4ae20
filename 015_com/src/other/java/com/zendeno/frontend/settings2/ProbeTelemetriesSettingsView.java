/*
 * Graph-type settings dialog for the probe telemetries. One ProbeSettings object, fetched from the
 * session settings, serves as the graph, chart and view settings alike, so every part of the
 * inherited dialog edits the same object. It calls initDialog once its superclass constructor
 * returns.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.settings.view.ClassTrackerSettings;
import com.zendeno.settings.view.OverviewSettings;
import com.zendeno.settings.view.ProbeSettings;

public class ProbeTelemetriesSettingsView extends AbstractGraphTypeSettings {
    public ProbeTelemetriesSettingsView(FrontendContext frontend) {
        super(frontend);

        initDialog();
    }

    @Override
    protected ProbeSettings getGraphSettings() {
        return getSessionSettings().getProbeTelemetries();
    }

    @Override
    protected String getChartName() {
        return "Probe Telemetries";
    }

    @Override
    protected ClassTrackerSettings getChartSettings() {
        return getGraphSettings();
    }

    @Override
    protected OverviewSettings getViewSettings() {
        return getGraphSettings();
    }
}
