/*
 * Tabbed settings dialog that adds six settings tabs in a fixed order, each given this dialog, and
 * saves the configuration registry after a confirm. Hiding the dialog also disposes it.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.TabbedDialog;
import com.zendeno.config.ConfigRegistry;
import com.zendeno.frontend.tags.Messages;

import java.awt.Window;

public class SettingsDialog extends TabbedDialog {
    /**
     * The tab titles are looked up once, when the class is loaded.
     */
    public static final String uiTabTitle = Messages.getString("ui.tab");
    public static final String sessionDefaultsTabTitle = Messages.getString("session.defaults.tab");
    public static final String snapshotsTabTitle = Messages.getString("snapshots.tab");
    public static final String ideIntegrationsTabTitle = Messages.getString("ide.integrations.tab");
    public static final String updatesTabTitle = Messages.getString("updates.tab");
    public static final String externalProgramsTabTitle = Messages.getString("external.programs.tab");

    private static final int DIALOG_WIDTH = 630;

    public SettingsDialog(Window parent) {
        super(parent);
        setupDialog();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);

        // Every hide disposes the window and releases its native resources.
        if (!visible) {
            this.dispose();
        }
    }

    @Override
    protected String getTitleText() {
        return Messages.getString("general.settings.title");
    }

    @Override
    protected void setupContent() {
        super.setupContent();

        addTab(uiTabTitle, new GeneralSettingsPanel(this));
        addTab(sessionDefaultsTabTitle, new DefaultSessionSettingsPanel(this));
        addTab(snapshotsTabTitle, new HeapAnalysisPanel(this));
        addTab(ideIntegrationsTabTitle, new IdeIntegrationPanel(this));
        addTab(updatesTabTitle, new UpdateSettingsPanel(this));
        addTab(externalProgramsTabTitle, new ExternalToolsPanel(this));
    }

    @Override
    protected int getPreferredWidth() {
        return DIALOG_WIDTH;
    }

    @Override
    protected int getPreferredHeight() {
        return -550;
    }

    @Override
    protected void onConfirm() {
        // The base confirm step runs first, and then the registry is saved.
        super.onConfirm();
        ConfigRegistry.getInstance().save();
    }
}
