/*
 * Collects where the config file will live on the remote computer and how it is kept in sync,
 * combining a free-text directory field with a ConfigSyncOptionsPanel. Clicks on Next are
 * intercepted so that an empty directory or a rejected sync panel keeps the wizard on this page.
 * The getters then expose the entered values, mostly by delegating to the panel, and
 * setSessionConfig writes the panel's settings into a Session.
 */
package com.zendeno.frontend.integration.console;

import com.welneria.framework.gui.WrappingTextLabel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.frontend.sessionsettings.ConfigSyncOptionsPanel;
import com.zendeno.session.Session;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ConfigFileStep extends WizardPage {
    public static final String CLASS_NAME = ConfigFileStep.class.getName();
    private JTextField remoteDirField;
    private ConfigSyncOptionsPanel syncOptions;

    public ConfigFileStep(WizardContext context) {
        super(context, CLASS_NAME);
        setupGui();
    }

    @Override
    public String getTitle() {
        return "Config synchronization";
    }

    @Override
    protected String getDescription() {
        return "Choose how to synchronize your config file";
    }

    /**
     * Trimmed so that surrounding whitespace is never returned; an untouched field gives an empty
     * string.
     */
    public String getRemoteDirectory() {
        return remoteDirField.getText().trim();
    }

    /**
     * Reports the panel's copy mode; there is no separate auto-sync flag on this page.
     */
    public boolean isAutoSync() {
        return syncOptions.isCopyMode();
    }

    public File getSyncFile() {
        return syncOptions.getTargetDirectory();
    }

    /**
     * Enabled here means the panel is in command mode, and getSyncMode returns that command.
     */
    public boolean isSyncEnabled() {
        return syncOptions.isCommandMode();
    }

    public String getSyncMode() {
        return syncOptions.getCommand();
    }

    /**
     * Copies the panel's choices into the given session; the session itself is not kept by this
     * page.
     */
    public void setSessionConfig(Session sessionConfig) {
        syncOptions.saveSettings(sessionConfig);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only Next is validated, and Back, Cancel and the rest go straight to the superclass. The
        // directory check runs first, so with both inputs bad only the directory message appears;
        // returning early skips super.actionPerformed and with it the page change.
        if (e.getSource() == nextButton) {
            if (remoteDirField.getText().trim().length() == 0) {
                FrontendUtil.showMessage(getContext(), "Please enter a remote config file location.", 0);
                remoteDirField.requestFocus();
                return;
            }
            // When the panel rejects its input, the event is dropped without any message from this
            // class.
            if (!syncOptions.validateInput()) {
                return;
            }
        }
        super.actionPerformed(e);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // The components are built here because createContent adds them to the layout and would
        // otherwise hand null to the panel.
        remoteDirField = new JTextField();
        remoteDirField.setName("configDir");
        syncOptions = new ConfigSyncOptionsPanel();
    }

    @Override
    public JPanel createContent() {
        // Two columns: the label sits in the first and the field grows in the second, while the
        // text and the sync panel span both.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[][]"));
        panel.add(new WrappingTextLabel("The profiling agent has to know the profiling settings at " +
                "startup. Since you have chosen not to wait for a connection from the GUI, the config file " +
                "has to be present on the remote computer.\n\n" +
                "Please choose where the config file will be located on the remote computer and how you would like to " +
                "synchronize it when the profiling settings are changed."), "spanx, growx");

        panel.add(new JLabel("Directory for config file on remote computer: "));
        panel.add(remoteDirField, "growx");

        panel.add(syncOptions, "growx, spanx");

        return panel;
    }

    @Override
    public boolean runConsole(Console con) throws UserCanceledException {
        return true;
    }
}
