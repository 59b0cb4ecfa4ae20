/*
 * Supplies the telemetry grid-lines settings page from the session's TelemetryConfig, with no
 * tooltip and an empty settings name. createScaleToFitPanel and getThresholdsConfig return the
 * same config object.
 */
package com.zendeno.frontend.monitor.settings;

import com.zendeno.backend.viewsettings.MonitorThresholds;
import com.zendeno.backend.viewsettings.TelemetryConfig;
import com.zendeno.frontend.MainWindow;

public class ChronoPanel extends GridLinesSettingsPage<MainWindow> {
    public ChronoPanel(MainWindow frame) {
        super(frame);

        setupDialog();
    }

    @Override
    public String getTooltip() {
        // Returns null, meaning this page supplies no tooltip text.
        return null;
    }

    @Override
    protected TelemetryConfig createScaleToFitPanel() {
        return getSession().getTelemetryConfig();
    }

    @Override
    protected String getSettingsName() {
        return "";
    }

    @Override
    protected MonitorThresholds getThresholdsConfig() {
        // Reuses createScaleToFitPanel, so the thresholds and the other config are one instance.
        return createScaleToFitPanel();
    }
}
