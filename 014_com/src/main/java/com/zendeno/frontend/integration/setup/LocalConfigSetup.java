/*
 * Wizard page that chooses whether profiling settings are applied when the GUI connects or at
 * agent startup. For startup it also asks where the config file sits on the remote computer and
 * how it is kept in sync. The sync options belong to a ConfigSyncPanel: refreshState reloads it
 * using the isRemote flag of getWizard().showOverlay(), and applySettings writes it into a
 * SessionConfig. When the wizard is not JVM-compatible the mode radios are left out and startup
 * mode is selected in code.
 */
package com.zendeno.frontend.integration.setup;

import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.integration.ServerIntegration;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.frontend.session2.ConfigSyncPanel;
import com.zendeno.settings.SessionConfig;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class LocalConfigSetup extends WizardPage {
    public static final String CLASS_NAME = LocalConfigSetup.class.getName();

    public static final String CONFIG_DIR_NAME = "configDir";

    private JTextField remoteDirField;
    private ConfigSyncPanel syncOptions;
    private RadioButtonGroup<ApplyMode> modeSelector;

    public LocalConfigSetup(WizardContext wizardContext) {
        super(wizardContext, CLASS_NAME);
        initialize();
    }

    @Override
    public String getTitle() {
        return "Config synchronization";
    }

    @Override
    protected String getDescription() {
        return "Choose how to synchronize profiling settings";
    }

    public String getRemoteDir() {
        return remoteDirField.getText().trim();
    }

    /**
     * These accessors pass ConfigSyncPanel values through unchanged. The mapping is fixed here as
     * it stands, e.g. isSyncEnabled reads isCopyMode and getSyncMode reads getSshText.
     */
    public boolean isSyncEnabled() {
        return syncOptions.isCopyMode();
    }

    public boolean isWriteConfig() {
        return syncOptions.isSshMode();
    }

    public File getConfigFile() {
        return syncOptions.getTargetDirectory();
    }

    public String getSyncMode() {
        return syncOptions.getSshText();
    }

    public boolean isSyncOnStart() {
        return syncOptions.isCommandMode();
    }

    public String getProfileFile() {
        return syncOptions.getCommandText();
    }

    /**
     * The SSH target is set after saveSettings, so in SSH mode the value left in sessionConf is
     * this page's remote directory.
     */
    public void applySettings(SessionConfig sessionConf) {
        syncOptions.saveSettings(sessionConf);
        if (syncOptions.isSshMode()) {
            sessionConf.setConfigSyncSshTarget(getRemoteDir());
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Checks run only for Next in startup mode; apply-on-connect skips them. An empty
        // directory shows an error, focuses the field and returns without calling super, so the
        // wizard does not advance. A false validateInput returns the same way.
        if (e.getSource() == nextButton &&
                modeSelector.isSelected(ApplyMode.APPLY_AT_STARTUP))
        {
            if (remoteDirField.getText().trim().length() == 0) {
                IconLoader.showMessage(
                        getWizard(),
                        "Please enter a remote config file location.", null,
                        JOptionPane.ERROR_MESSAGE
                );
                remoteDirField.requestFocus();
                return;
            }
            if (!syncOptions.validateInput()) {
                return;
            }
        }
        super.actionPerformed(e);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        remoteDirField = new JTextField();
        remoteDirField.setName(CONFIG_DIR_NAME);

        // The radio group gets both ApplyMode values in declaration order.
        modeSelector = new RadioButtonGroup<ApplyMode>(ApplyMode.values());
        syncOptions = new ConfigSyncPanel(true);
    }

    @Override
    public void refreshState() {
        super.refreshState();
        ServerIntegration overlay = getWizard().showOverlay();
        // The sync panel is reloaded every time the page is refreshed, so a change to the remote
        // flag on an earlier page is picked up.
        syncOptions.loadSettings(overlay.isRemote());
    }

    @Override
    public JPanel buildPanel() {
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[][]"));

        final boolean jvmCompatible = getWizard().isJvmCompatible();
        p.add(new PlainTextArea(getHelpText(jvmCompatible)), "spanx, growx");

        // gapleft is extra MigLayout text added to the constraints below. In compatible mode it
        // becomes ", gapleft " plus the radio-button width, indenting the rows under the radios;
        // otherwise it stays empty.
        String gapleft = "";
        if (jvmCompatible) {
            gapleft = ", gapleft " + Dimens.RADIO_BUTTON_WIDTH;
            modeSelector.addTo(p, "spanx");
        } else {
            // With no radios shown, selecting startup mode in code keeps isApplyOnConnect false
            // and keeps the bound field and sync panel enabled.
            modeSelector.select(ApplyMode.APPLY_AT_STARTUP);
        }
        // The label's enabled state follows remoteDirField, which in turn follows the startup
        // radio's label.
        p.add(SwingLafUtils.bindEnabled(
                new JLabel("Directory for config file on remote computer: "),
                remoteDirField
        ), "id txt, " + gapleft);
        p.add(SwingLafUtils.bindEnabled(
                remoteDirField,
                modeSelector.labelOf(ApplyMode.APPLY_AT_STARTUP)
        ), "growx");
        p.add(SwingLafUtils.bindEnabled(
                syncOptions,
                modeSelector.labelOf(ApplyMode.APPLY_AT_STARTUP)
        ), "growx, spanx" + gapleft);

        return p;
    }

    private String getHelpText(boolean jvmCompatible) {
        if (jvmCompatible) {
            return
                    "The profiling agent can receive its profiling settings when the connection is " +
                    "made from the ZendeNo GUI.\n\n" +
                    "However, class retransformations can take a lot of time. For fast connections, " +
                    "you can specify the configuration at startup.";
        } else {
            return
                    "The profiling agent has to know the profiling settings at startup. Since " +
                    "you have chosen not to wait for a connection from the GUI, the config file has " +
                    "to be present on the remote computer.\n\n" +
                    "Please choose where the config file will be located on the remote " +
                    "computer and how you would like to synchronize it when the profiling settings " +
                    "are changed.";
        }
    }

    /**
     * No questions in console mode; the page always reports success.
     */
    @Override
    public boolean runConsole(Console console) throws UserCanceledException {
        return true;
    }

    public boolean isApplyOnConnect() {
        return modeSelector.isSelected(ApplyMode.APPLY_ON_CONNECT);
    }

    /**
     * toString returns the display label given to each constant.
     */
    public enum ApplyMode {
        APPLY_ON_CONNECT("Apply configuration when connecting with the ZendeNo GUI"),
        APPLY_AT_STARTUP("Apply configuration at startup");

        private String label;

        ApplyMode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
