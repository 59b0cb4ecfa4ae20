/*
 * Wizard page that sets how the frontend reaches the remote machine, using a connection settings
 * panel that starts out on the local type. initComponents creates the panel, and buildPanel places
 * it under a message filled with the sidebar's platform description. The Next button advances only
 * after the panel validates. Afterwards, callers read the SSH flag and address summary, and
 * configureSession copies the panel into a session config.
 */
package com.zendeno.frontend.integration.wizard;

import com.welneria.framework.gui.MessageLabel;
import com.welneria.ssh.config.RemoteType;
import com.welneria.ssh.ui.ConnectionTypePanel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.agent.wizard.ClientOptions;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;
import com.zendeno.frontend.panels.connection.ConnectionSettingsPanel;
import com.zendeno.probe.Platform;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.ssh.SshConnectionSettings;
import com.zendeno.ssh.SshMode;

import java.awt.event.ActionEvent;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class LaunchSettings extends ClientOptions {
    /**
     * Public constant that becomes the Swing component name of the connection panel.
     */
    public static final String connectionName = "connection";

    private static final String pageName = LaunchSettings.class.getName();

    private ConnectionSettingsPanel remoteField;

    public LaunchSettings(IntegrationWizard wizard) {
        super(wizard, pageName);
        init();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only Next is gated: if validation fails, the event is dropped and the page stays put,
        // while every other source goes straight to the superclass.
        if (e.getSource() == nextButton) {
            if (remoteField.validateInput())
                super.actionPerformed(e);
        } else {
            super.actionPerformed(e);
        }
    }

    public boolean isSshEnabled() {
        return remoteField.isSsh();
    }

    public String getRemoteAddress() {
        return remoteField.getSummary();
    }

    @Override
    public String getIndexLabel() {
        return FrontendMessages.getMessage("remote.connection.index.label");
    }

    @Override
    protected String getHeading() {
        return FrontendMessages.getMessage("specify.remote.connection.label");
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        // remoteField is assigned only here, so every other method relies on initComponents having
        // run first.
        remoteField = new ConnectionSettingsPanel(ConnectionTypePanel.LayoutMode.PLAIN, false);
        remoteField.setType(RemoteType.LOCAL);
        remoteField.setName(connectionName);
    }

    @Override
    public JPanel buildPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para"));

        Platform sidebar = getWizard().createSidebar();

        panel.add(new MessageLabel(FrontendMessages.buildText("integration.remote.address",
                "Please configure the connection to the remote {0} machine with an SSH tunnel. " +
                "ZendeNo comes with a built-in SSH client, so no external tools are required.").
                format(sidebar.describe())), "growx");
        panel.add(remoteField, "growx");
        return panel;
    }

    public void configureSession(SessionConfig2 sessionConfig, int port) {
        remoteField.saveTo(sessionConfig);
        // Port and mode are set after saveTo, so for SSH they are the last values written to the
        // SSH settings, with the mode fixed to manual. For a local session, the config holds only
        // what saveTo wrote.
        if (remoteField.getType() == RemoteType.SSH) {
            SshConnectionSettings sshSettings = sessionConfig.getSshSettings();
            sshSettings.setPort(port);
            sshSettings.setMode(SshMode.MANUAL);
        }
    }
}
