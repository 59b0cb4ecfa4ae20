/*
 * Graph settings dialog for the session's probe telemetries, supplying that StatisticsView as the
 * graph settings.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.session.view.GraphView;
import com.zendeno.session.view.StatisticsView;
import com.zendeno.session.view.TimeAxisView;
import com.zendeno.frontend.FrontendFrame;

public class ProbeTelemetrySettings extends AbstractGraphSettings {

    private static final String settingsKey = "zendeno.comparisons.probes.telemetry.settings";

    public ProbeTelemetrySettings(FrontendFrame frontend) {
        super(frontend);

        // buildDialog runs only after super returns, once this object is fully constructed.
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

    /**
     * This hook and getSettings both return the same StatisticsView, which is fetched again from
     * the session on each call.
     */
    @Override
    protected GraphView createTimeAxisPanel() {
        return getGraphSettings();
    }

    @Override
    protected TimeAxisView getSettings() {
        return getGraphSettings();
    }
}
