/*
 * Supplies a grid-lines settings page for the class tracker, backed by the session's class tracker
 * config. Its name is a localized class tracker string. The thresholds config is the same object
 * returned by createScaleToFitPanel.
 */
package com.zendeno.frontend.monitor.settings;

import com.zendeno.backend.viewsettings.MonitorThresholds;
import com.zendeno.backend.viewsettings.TelemetryConfig;
import com.zendeno.core.CoreMessages;
import com.zendeno.frontend.MainWindow;

public class ClassTrackerSettings extends GridLinesSettingsPage<MainWindow> {
    public ClassTrackerSettings(MainWindow frame) {
        super(frame);

        setupDialog();
    }

    @Override
    protected TelemetryConfig createScaleToFitPanel() {
        return getSession().getClassTrackerConfig();
    }

    @Override
    protected String getSettingsName() {
        // The name is looked up from CoreMessages rather than FrontendMessages.
        return CoreMessages.getString("telemetry.type.class.tracker");
    }

    @Override
    protected MonitorThresholds getThresholdsConfig() {
        // Delegates to createScaleToFitPanel, so both return the same class tracker config.
        return createScaleToFitPanel();
    }
}
