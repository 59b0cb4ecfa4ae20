/*
 * Time-scale dialog extended with a TelemetryPanel placed below the time-scale row; the panel is
 * built with this dialog as its argument.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.core.recording.RecordingType;
import com.zendeno.frontend.FrontendContext;

import javax.swing.BorderFactory;

public class TelemetrySettingsView extends TimeScaleOnlySettingsView {
    private TelemetryPanel telemetryPanel;

    public TelemetrySettingsView(FrontendContext frontend) {
        super(frontend);
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();

        telemetryPanel.updateFields();
    }

    @Override
    protected boolean saveSettings() {
        // The && short-circuits, but the superclass always returns true, so applyFields always
        // runs and its result alone decides whether OK closes the dialog. The time scale has
        // already been written even when applyFields fails.
        return super.saveSettings() && telemetryPanel.applyFields();
    }

    @Override
    protected void createControls() {
        super.createControls();

        telemetryPanel = new TelemetryPanel(this);
        telemetryPanel.setBorder(BorderFactory.createEmptyBorder());
    }

    @Override
    protected void setupControls() {
        super.setupControls();

        getContentPanel().add(telemetryPanel, "growx");
    }

    public boolean isTelemetryEnabled() {
        return telemetryPanel.isTelemetryEnabled();
    }

    public void setTelemetryEnabled(boolean enable) {
        telemetryPanel.setTelemetryEnabled(enable);
    }

    @Override
    public void setVisible(boolean visible) {
        // Both steps run before super.setVisible, which calls loadSettings and so updateFields.
        // The panel is hidden for JFR recordings, and telemetry is switched off on every opening.
        if (visible) {
            telemetryPanel.setVisible(getFrontend().getSessionInfo().getRecordingType() != RecordingType.JFR);
            telemetryPanel.setTelemetryEnabled(false);
        }

        super.setVisible(visible);
    }
}
