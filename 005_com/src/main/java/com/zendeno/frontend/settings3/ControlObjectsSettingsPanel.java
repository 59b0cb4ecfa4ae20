/*
 * Dialog that hosts a ScaleSettingsPanel built from a ProbeModel. It uses that panel to edit the
 * session's telemetry settings, typed as ControlObjectsSettings. Load and apply fetch the settings
 * object again on each call and hand it to the scale panel. The panel's save result is the
 * dialog's apply result.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.view.settings.ControlObjectsSettings;
import com.zendeno.config.views.ViewSettings;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probes2.ProbeModel;

public class ControlObjectsSettingsPanel extends ViewSettingsDialog<FrontendContext> {

    private final ProbeModel objectsSource;
    private ScaleSettingsPanel objectsView;

    public ControlObjectsSettingsPanel(FrontendContext frontend, ProbeModel objectsSource) {
        super(frontend);
        // Assigned before initialize(); createComponents reads this field, and a call reached from
        // initialize would otherwise see null.
        this.objectsSource = objectsSource;
        setShowHeader(false);
        initialize();
    }

    public ControlObjectsSettings getControlObjectsSettings() {
        return getSession().getTelemetrySettings();
    }

    @Override
    protected void loadSettings() {
        objectsView.loadSettings(getControlObjectsSettings());
    }

    @Override
    protected boolean applySettings() {
        // A false result from saveSettings is passed on unchanged as the dialog's apply result.
        return objectsView.saveSettings(getControlObjectsSettings());
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        objectsView = new ScaleSettingsPanel(objectsSource);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        setTitle(FrontendMessages.getMessage("control.objects.view.settings.title"));
        getContentPanel().add(objectsView, "growx");
    }

    @Override
    public ViewSettings getSettingsModel() {
        return getControlObjectsSettings();
    }
}
