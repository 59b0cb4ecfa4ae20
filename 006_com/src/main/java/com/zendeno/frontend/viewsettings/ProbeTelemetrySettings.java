package com.zendeno.frontend.viewsettings;

import com.zendeno.config.views.GraphView;
import com.zendeno.config.views.StatisticsView;
import com.zendeno.config.views.TimeAxisModel;
import com.zendeno.frontend.FrontendFrame;

/**
 * Graph dialog for probe telemetries. The same StatisticsView object serves as graph settings,
 * graph view settings and time-axis settings.
 */
public class ProbeTelemetrySettings extends AbstractGraphSettings {

    private static final String settingsKey = "zendeno.comparisons.probes.telemetry.settings";

    public ProbeTelemetrySettings(FrontendFrame frontend) {
        super(frontend);

        // buildDialog runs after super returns, so overridden hooks see a fully constructed
        // subclass.
        buildDialog();
    }

    @Override
    protected StatisticsView getGraphSettings() {
        return ((FrontendFrame) getSettingsHost()).getSession2().getProbeTelemetries();
    }

    @Override
    protected String getTitleName() {
        return "Probe Telemetries";
    }

    @Override
    protected String getHelpKey() {
        return settingsKey;
    }

    @Override
    protected GraphView getGraphViewSettings() {
        return getGraphSettings();
    }

    @Override
    protected TimeAxisModel getSettings() {
        return getGraphSettings();
    }
}
