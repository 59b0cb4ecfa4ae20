/*
 * Lets the user choose how the profiling agent gets its settings: on connect from the GUI, or at
 * startup from a config directory on the remote machine. In the startup case, a SyncTargetPanel
 * chooses how that config is kept in sync. refreshState loads the wizard's sync options into the
 * panel, and actionPerformed checks input when Next is pressed in startup mode. applySettings
 * writes the panel's choices into a SessionConfig, and for SSH also the config directory. Most
 * accessors delegate to the panel; getConfigDirPath and isApplyOnConnect read this page's own
 * field and radio group.
 */
package com.zendeno.frontend.appserver.wizard;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.EnumRadioGroup;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.UiConstants;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.WizardPage;
import com.zendeno.frontend.session.SyncTargetPanel;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class SyncSettings extends WizardPage {
    public static final String PANEL_ID = SyncSettings.class.getName();
    public static final String CONFIG_DIR_FIELD_NAME = "configDir";

    private JTextField configDirField;
    private EnumRadioGroup<SyncMode> syncModeSelector;

    /**
     * Holds the sync target choice (copy, SSH or command) and its values; created in
     * initComponents with the argument true.
     */
    private SyncTargetPanel syncController;

    public SyncSettings(WizardContext wizardContext) {
        super(wizardContext, PANEL_ID);
        initialize();
    }

    @Override
    public String getScreenName() {
        return FrontendMessages.getMessage("config.synchronization.index.label");
    }

    @Override
    protected String getAppserverSettings() {
        return FrontendMessages.getMessage("choose..profiling.settings.synchronization");
    }

    public String getConfigDirPath() {
        return configDirField.getText().trim();
    }

    public boolean isLocalConfigSelected() {
        return syncController.isCopySelected();
    }

    public boolean isAutoSync() {
        return syncController.isSshSelected();
    }

    public File getLocalConfigFile() {
        return syncController.getTargetDirectory();
    }

    public String getRemoteConfigPath() {
        return syncController.getSshTarget();
    }

    public boolean isRemoteConfigValid() {
        return syncController.isCommandSelected();
    }

    public String getSyncTarget() {
        return syncController.getCommand();
    }

    /**
     * The panel's settings are saved first; this method sets the config directory only when SSH is
     * selected and leaves it alone in copy or command mode.
     */
    public void applySettings(SessionConfig sessionConf) {
        syncController.saveSettings(sessionConf);

        if (syncController.isSshSelected()) {
            sessionConf.setConfigDirectory(getConfigDirPath());
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Checks run only for Next and only in startup mode; in on-connect mode neither the config
        // field nor the sync panel is checked. Each early return keeps the event from reaching
        // super.actionPerformed.
        if (e.getSource() == nextButton) {
            if (syncModeSelector.isSelected(SyncMode.APPLY_AT_STARTUP)) {
                // A whitespace-only directory counts as empty: an error dialog is shown and focus
                // moves to the field.
                if (configDirField.getText().trim().length() == 0) {
                    DialogUtil.showMessage(getWizard(), FrontendMessages.getMessage("enter.remote.config.file.alert"), null, JOptionPane.ERROR_MESSAGE);
                    configDirField.requestFocus();
                    return;
                }

                // A false result from the panel's own check also stops the event here.
                if (!syncController.validateInput()) {
                    return;
                }
            }
        }

        super.actionPerformed(e);
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        configDirField = new JTextField();
        configDirField.setName(CONFIG_DIR_FIELD_NAME);
        syncModeSelector = new EnumRadioGroup<SyncMode>(SyncMode.values());

        syncController = new SyncTargetPanel(true);
    }

    @Override
    public void refreshState() {
        super.refreshState();

        // Runs on every refresh, so the panel shows the wizard's current sync options each time
        // the page is refreshed.
        syncController.loadSettings(getWizard().getAppserverSettings().getSyncOptions());
    }

    @Override
    public JPanel buildPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[][]"));

        // This one flag chooses both the description text and whether the mode radio buttons
        // appear at all.
        boolean validJvm = getWizard().hasValidJvmConfig();
        panel.add(new MultiLineLabel(getSyncDescription(validJvm)), "spanx, growx");

        String sg = "";
        // When the radio group is shown, sg adds a left gap of one radio-button width to the
        // following rows. When the group is hidden, APPLY_AT_STARTUP is selected instead, which
        // matches the startup-only description chosen for that case.
        if (validJvm) {
            sg = ", gapleft " + UiConstants.radioButtonWidth;
            syncModeSelector.addTo(panel, "spanx");
        } else {
            syncModeSelector.setSelected(SyncMode.APPLY_AT_STARTUP);
        }
        panel.add(
                SwingLafUtils.bindEnabled(new JLabel(FrontendMessages.getMessage("config.directory.on.remote")),
                        configDirField),
                "id txt, " + sg);
        // The field and the sync panel are each passed to bindEnabled with the APPLY_AT_STARTUP
        // button, while the label is passed with the field.
        panel.add(SwingLafUtils.bindEnabled(configDirField, syncModeSelector.getButton(SyncMode.APPLY_AT_STARTUP)), "growx");
        panel.add(SwingLafUtils.bindEnabled(syncController, syncModeSelector.getButton(SyncMode.APPLY_AT_STARTUP)), "growx, spanx" + sg);

        return panel;
    }

    /**
     * fromGui receives hasValidJvmConfig from buildPanel: true gives the on-connect text and false
     * gives the startup-only text.
     */
    private String getSyncDescription(boolean fromGui) {
        if (fromGui) {
            return FrontendMessages.getText("config.sync.attach", "The profiling agent can receive its profiling settings when the connection is made from the ZendeNo GUI.\n\n" +
                    "However, class retransformations can take a lot of time. For fast connections, you can specify the configuration at startup.");
        } else {
            return FrontendMessages.getText("config.sync.startup", "The profiling agent has to know the profiling settings at startup. Since you have chosen not to wait for a connection from the GUI, the config file has to be present on the remote computer.\n\n" +
                    "Please choose where the config file will be located on the remote computer and how you would like to synchronize it when the profiling settings are changed.");
        }
    }

    @Override
    public boolean handleConsole(Console console) throws UserCanceledException {
        return true;
    }

    public boolean isApplyOnConnect() {
        return syncModeSelector.isSelected(SyncMode.APPLY_ON_CONNECT);
    }

    /**
     * The two ways the agent gets its settings; each label is looked up when the enum is
     * initialized and is what toString returns.
     */
    public enum SyncMode {
        APPLY_ON_CONNECT(FrontendMessages.getMessage("config.mode.apply.on.connect")),
        APPLY_AT_STARTUP(FrontendMessages.getMessage("config.mode.apply.at.startup"));

        private String label;

        SyncMode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
