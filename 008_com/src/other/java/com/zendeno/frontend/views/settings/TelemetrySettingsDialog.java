/*
 * Configures the comparison settings dialog for the telemetry view of one SnapshotSession. The
 * session passed to the constructor is read back through getSnapshotSession. It selects the
 * window's chart settings for that session and names the view after the session, so the title
 * carries the session name.
 */
package com.zendeno.frontend.views.settings;

import com.zendeno.core.statistics2.SnapshotSession;
import com.zendeno.frontend.MainWindow;
import com.zendeno.view.settings.ChartViewSettings;

public class TelemetrySettingsDialog extends ComparisonSettingsDialog<MainWindow> {
    private static final String TELEMETRY_SETTINGS_KEY = "zendeno.views.telemetry.settings";

    public TelemetrySettingsDialog(MainWindow window, SnapshotSession snapshotSession) {
        super(window, snapshotSession);
        // The constructor calls init() only after the superclass has been given the session that
        // the overrides below read.
        init();
    }

    @Override
    protected String getSettingsKey() {
        return TELEMETRY_SETTINGS_KEY;
    }

    @Override
    protected ChartViewSettings getViewSettings() {
        // The settings are looked up per session, so dialogs for different sessions can edit
        // different settings objects.
        return getWindow().getSettings2().getTelemetrySettings(getSnapshotSession());
    }

    @Override
    protected String getViewName() {
        return getSnapshotSession().getName();
    }

}
