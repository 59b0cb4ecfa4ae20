/*
 * Settings dialog with six tabs. Each tab is an EditorComponent panel built with this dialog as
 * its parent. The superclass drives building through buildLayout. On OK, the superclass handling
 * runs first, and then the shared ConfigManager is asked to save. Hiding the dialog disposes it.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.TabbedDialog;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.config.ConfigManager;

import java.awt.Window;

public class SettingsDialog extends TabbedDialog {
    /**
     * Tab titles are read from FrontendMessages once, when the class loads. They are public
     * constants holding the same strings that are passed to addTab.
     */
    public static final String UI_TAB = FrontendMessages.getMessage("ui.tab");
    public static final String SESSION_DEFAULTS_TAB = FrontendMessages.getMessage("session.defaults.tab");
    public static final String SNAPSHOTS_TAB = FrontendMessages.getMessage("snapshots.tab");
    public static final String IDE_INTEGRATIONS_TAB = FrontendMessages.getMessage("ide.integrations.tab");
    public static final String UPDATES_TAB = FrontendMessages.getMessage("updates.tab");
    public static final String EXTERNAL_PROGRAMS_TAB = FrontendMessages.getMessage("external.programs.tab");

    private static final int DIALOG_WIDTH = 630;

    /**
     * Create the dialog.
     */
    public SettingsDialog(Window parent) {
        super(parent);
        initialize();
    }

    @Override
    public void setVisible(boolean visible) {
        // Hiding also disposes the window, which releases its native resources every time the
        // dialog is closed.
        super.setVisible(visible);
        if (!visible) {
            dispose();
        }
    }

    @Override
    protected String createTitle() {
        return FrontendMessages.getMessage("general.settings.title");
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        // Tabs appear in the order they are added. The snapshots tab holds HeapAnalysisPanel and
        // the external programs tab holds SourceViewerPanel, so the titles do not match the class
        // names.
        addTab(UI_TAB, new GeneralSettingsPanel(this));
        addTab(SESSION_DEFAULTS_TAB, new SessionDefaultsPanel(this));
        addTab(SNAPSHOTS_TAB, new HeapAnalysisPanel(this));
        addTab(IDE_INTEGRATIONS_TAB, new IdeIntegrationPanel(this));
        addTab(UPDATES_TAB, new UpdatesPanel(this));
        addTab(EXTERNAL_PROGRAMS_TAB, new SourceViewerPanel(this));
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
    protected void onOk() {
        super.onOk();
        // Saving is started only on OK, and only after super.onOk() has returned.
        ConfigManager config = ConfigManager.getInstance();
        config.saveAsync();
    }
}
