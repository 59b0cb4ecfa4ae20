package com.zendeno.frontend.session.jre.config;

import com.welneria.framework.gui.AbstractDialog;
import com.zendeno.config.ConfigManager;
import com.zendeno.export.AppSettings;
import com.zendeno.export.JreInstall;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Edits the JVMs configured in the global settings. The list is loaded each time the dialog is
 * shown; on OK it replaces the configured JVMs and the configuration is saved, on cancel the edits
 * are dropped.
 */
public class JreDialog extends AbstractDialog {
    private static final int DIALOG_WIDTH = 700;
    private static final int DIALOG_HEIGHT = 400;

    private JreListPanel configPanel;
    private JreInstall selectedJvm;

    public JreDialog(Window owner) {
        super(owner);
        initialize3();
    }

    /**
     * @return the JVM table of the dialog
     */
    public JreListPanel getConfigPanel() {
        return configPanel;
    }

    /**
     * @return the JVM selected in the table when OK was pressed, or null
     */
    public JreInstall getSelectedJvm() {
        return selectedJvm;
    }

    public boolean isCanceled() {
        return isCancelled();
    }

    @Override
    protected String getDialogTitle() {
        return FrontendMessages.getText("configure.jres.title", "Configure JREs");
    }

    @Override
    protected void onInit() {
        configPanel = new JreListPanel();
    }

    @Override
    protected JComponent computeSize() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        panel.add(new JLabel(FrontendMessages.getText("available.jres.label", "Available JREs:")));
        panel.add(configPanel, "grow");
        return panel;
    }

    @Override
    protected int getInitialWidth() {
        return DIALOG_WIDTH;
    }

    @Override
    protected int getInitialHeight() {
        return DIALOG_HEIGHT;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Reloading on every opening drops edits left from an earlier cancel.
            selectedJvm = null;
            configPanel.loadJvms(getSettings().getJvmConfigurations());
        }
        super.setVisible(visible);
    }

    @Override
    protected void initialize() {
        // The dialog stays open while a name edit cannot be committed.
        if (!configPanel.stopEditing()) {
            return;
        }
        getSettings().setJvmConfigurations(configPanel.getJvms());
        selectedJvm = configPanel.getSelectedJvm();
        ConfigManager.getInstance().saveAsync();
        super.initialize();
    }

    @Override
    protected void cancelAndHide() {
        configPanel.cancelEditing();
        super.cancelAndHide();
    }

    private static AppSettings getSettings() {
        return ConfigManager.getInstance().getGlobalSettings();
    }
}
