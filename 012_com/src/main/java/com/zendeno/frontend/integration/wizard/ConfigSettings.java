/*
 * Collects where the config file lives on the remote computer and how it is kept in sync, pairing
 * a path text field with a ConfigSyncPanel. The getters read the widgets on demand, and most
 * delegate straight to the sync panel. setSession passes a session to that panel's saveSettings.
 * Pressing Next is blocked until the path is non-blank and the panel's own validateInput passes;
 * every other button goes straight to the superclass handler.
 */
package com.zendeno.frontend.integration.wizard;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.session.application.ConfigSyncPanel;
import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ConfigSettings extends IntegrationItem {
    public ConfigSettings(WizardDialog wizard) {
        super(wizard, pageName);
        init();
    }

    public String getLabel() {
        return "Config synchronization";
    }

    protected String getSubtitle() {
        return "Choose how to synchronize your config file";
    }

    /**
     * The text is trimmed, so " /opt/app " yields "/opt/app", and input of only spaces gives an
     * empty string.
     */
    public String getRemoteConfigPath() {
        return configPathField.getText().trim();
    }

    public boolean isSyncEnabled() {
        return syncPanel.isDirectorySelected();
    }

    public File getLocalConfigFile() {
        return syncPanel.getTargetFile();
    }

    public boolean isSyncOnChange() {
        return syncPanel.isCommandSelected();
    }

    public String getSyncMethod() {
        return syncPanel.getCommand();
    }

    public void setSession(com.zendeno.frontend.classpath.SessionConfig2 session) {
        syncPanel.saveSettings(session);
    }

    /**
     * Validation applies only to Next, and a path of only spaces counts as empty. The sync panel
     * is checked only after the path passes, so one click shows at most one complaint from this
     * method.
     */
    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == nextButton) {
            if (configPathField.getText().trim().length() == 0) {
                FrontendUtil.showMessage(getWizard(), "Please enter a remote config file location.", 0);
                configPathField.requestFocus();
                return;
            }
            if (!syncPanel.validateInput()) {
                return;
            }
        }
        super.actionPerformed(ae);
    }

    /**
     * Both fields are created here rather than at declaration; layoutComponents and the getters
     * dereference them, so they must exist before either is used.
     */
    protected void createComponents() {
        super.createComponents();
        configPathField = new JTextField();
        syncPanel = new ConfigSyncPanel();
    }

    protected void layoutComponents(GridBagConstraints gc) {
        String res = "The profiling agent has to know the profiling settings at startup. " +
                "Since you have chosen not to wait for a connection from the GUI, the config file has to be present on the remote computer.\n\n" +
                "Please choose where the config file will be located on the remote computer " +
                "and how you would like to synchronize it when the profiling settings are changed.\n";
        addDescription(res, gc);
        // The path row and the sync panel each take one grid row, advanced through gridy. Fill is
        // HORIZONTAL only for the sync panel and is reset to NONE so rows added afterwards are not
        // stretched.
        add(createPathPanel(), gc);
        gc.gridy++;
        gc.weightx = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        add(syncPanel, gc);
        gc.gridy++;
        gc.fill = GridBagConstraints.NONE;
    }

    private JPanel createPathPanel() {
        // BorderLayout gives the label its preferred width on the west and lets the text field
        // take all the remaining width.
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel("Directory for config file on remote computer: "), BorderLayout.WEST);
        panel.add(configPathField, BorderLayout.CENTER);
        return panel;
    }

    private JTextField configPathField;
    private ConfigSyncPanel syncPanel;

    /**
     * Resolves to this class's fully qualified name, which the constructor passes to the
     * superclass as the page name.
     */
    public static final String pageName = ConfigSettings[].class.getComponentType().getName();
}
