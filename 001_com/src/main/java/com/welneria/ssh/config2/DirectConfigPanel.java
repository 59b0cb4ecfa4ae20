/*
 * Wizard page that collects one SSH host's credentials through SshCredentialsPanel and, for SSH
 * tunnels, through the auth options panel. Loading reads the first AuthConfig in the RemoteConfig
 * entries, or a new auto-detected one when the list is empty. Saving writes the panel back into
 * that same object and appends it only if the list was empty. Validation checks the credentials on
 * a scratch copy first, so a rejected page leaves the stored config untouched.
 */
package com.welneria.ssh.config2;

import com.welneria.framework.AppContext;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.config.ValidationError;
import com.welneria.ssh.config.AuthConfig;
import com.welneria.ssh.config.RemoteConfig;

import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class DirectConfigPanel extends WizardPage {

    private static final String CLASS_NAME = DirectConfigPanel.class.getName();
    private SshCredentialsPanel credentialsPanel;
    private AuthPanel sshOptionsPanel;

    public DirectConfigPanel(SshTunnelWizard ctr) {
        super(ctr, CLASS_NAME);
        initPage();
    }

    @Override
    protected String getPageTitle() {
        return SshMessages.getString("configure.ssh.host.label");
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        credentialsPanel = new SshCredentialsPanel();
        sshOptionsPanel = getConfig().createAuthPanel();
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]"));
        panel.add(new MultiLineLabel(getConfig().getWizardTitle()), "growx, wrap para");
        panel.add(credentialsPanel, "growx");
        // The auth panel is placed inside the credentials panel rather than beside it, so spanx
        // stretches it across both of that panel's columns.
        if (isSshTunnel()) {
            credentialsPanel.add(sshOptionsPanel, "newline para, spanx, growx");
        }
        return panel;
    }

    @Override
    protected void loadStep(RemoteConfig config) {
        credentialsPanel.loadSettings(getHostSettings(config));
        if (isSshTunnel()) {
            sshOptionsPanel.loadStep(config);
        }
    }

    @Override
    protected void saveStep(RemoteConfig config) {
        // The remote host itself is stored in the entry, while the config's own host name is set
        // to the loopback address.
        config.setHostName("127.0.0.1");
        AuthConfig hostSettings = getHostSettings(config);
        credentialsPanel.saveSettings(hostSettings);
        // When the list was empty, getHostSettings returned a new object, so it must be added here
        // or the saved fields would be lost.
        if (config.getEntries().isEmpty()) {
            config.getEntries().add(hostSettings);
        }
        if (isSshTunnel()) {
            sshOptionsPanel.saveStep(config);
        }
    }

    @Override
    public boolean isPageValid() {
        // Checks short-circuit in order: credentials first, then auth options only for tunnels,
        // then the base checks; only the first failure raises an alert.
        return checkConnection() && (!isSshTunnel() || sshOptionsPanel.validateFields(this)) && super.isPageValid();
    }

    private boolean checkConnection() {
        AuthConfig settings = new AuthConfig();
        credentialsPanel.saveSettings(settings);
        ValidationError result = settings.validate();
        if (result != null) {
            // Brings this page forward first, so the alert and the focused field are the ones the
            // user sees.
            if (!isShowing()) {
                showPage(CLASS_NAME);
            }
            AppContext.getInstance().showAlert(this, result.getMessage(), null, JOptionPane.WARNING_MESSAGE);
            credentialsPanel.focusField(result.getKey());
            return false;
        }
        return true;
    }

    private AuthConfig getHostSettings(RemoteConfig config) {
        // This is a raw list, so the first element is cast; it must hold AuthConfig objects.
        List entries = config.getEntries();

        if (entries.isEmpty()) {
            AuthConfig settings = new AuthConfig();
            settings.autoDetectAuthentication();
            return settings;
        } else {
            return (AuthConfig) entries.getFirst();
        }
    }
}
