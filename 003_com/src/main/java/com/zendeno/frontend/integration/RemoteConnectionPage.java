/*
 * Wizard screen that collects how to reach a remote machine by hosting a connection panel, which
 * starts on the local connection type. A press of next reaches the base screen only if the panel
 * validates its input, while every other action goes straight through. The page passes on the
 * panel's readiness and address. configureSession copies the panel settings into an agent config
 * and adds a manual tunnel on the given port when SSH is chosen.
 */
package com.zendeno.frontend.integration;

import com.welneria.common.connection.ConnectionType;
import com.welneria.common.ui.style.PanelStyle;
import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.config.AgentConfig;
import com.zendeno.config.tunnel.TunnelMode;
import com.zendeno.config.tunnel.TunnelSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.wizard.WizardScreen;
import com.zendeno.frontend.session.connection.ConnectionPanel;
import com.zendeno.platform.RemoteMachine;

import java.awt.event.ActionEvent;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class RemoteConnectionPage extends WizardScreen {
    /**
     * Component name given to the connection panel in initComponents.
     */
    public static final String connectionName = "connection";

    private static final String className = RemoteConnectionPage.class.getName();

    private ConnectionPanel connectionPanel;

    public RemoteConnectionPage(SetupWizard setupWizard) {
        super(setupWizard, className);
        setupScreen();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A failed validation swallows the next press, so the wizard stays on this page; back and
        // any other source are never blocked.
        if (e.getSource() == nextButton) {
            if (connectionPanel.validateInput()) {
                super.actionPerformed(e);
            }
        } else {
            super.actionPerformed(e);
        }
    }

    public boolean isConnectionReady() {
        return connectionPanel.isConnectionReady();
    }

    public String getConnectionAddress() {
        return connectionPanel.getConnectionAddress();
    }

    @Override
    public String getScreenName() {
        return FrontendMessages.getMessage("remote.connection.index.label");
    }

    @Override
    protected String getQuestion() {
        return FrontendMessages.getMessage("specify.remote.connection.label");
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        connectionPanel = new ConnectionPanel(PanelStyle.PLAIN, false);
        // Local is the starting type, so configureSession adds no tunnel settings unless the user
        // switches the panel to SSH.
        connectionPanel.setConnectionType(ConnectionType.LOCAL);
        connectionPanel.setName(connectionName);
    }

    @Override
    public JPanel buildPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para"));
        RemoteMachine platform = getWizard().getRemoteServer();
        // The text has a {0} placeholder, which is filled with the display name of the remote
        // machine that the wizard holds.
        panel.add(new MultiLineLabel(FrontendMessages.buildText("integration.remote.address",
                                "Please configure the connection to the remote {0} machine with an SSH tunnel. " +
                                "ZendeNo comes with a built-in SSH client, so no external tools are required.")
                .format(platform.getDisplayName())),
                  "growx");
        panel.add(connectionPanel, "growx");
        return panel;
    }

    public void configureSession(AgentConfig c, int port) {
        // Panel values are applied first, so for SSH the port and manual mode set below take
        // precedence over any tunnel values the panel wrote.
        connectionPanel.applyTo(c);
        // SSH tunnels to the profiled JVM are set up manually on the given port
        if (connectionPanel.getConnectionType() == ConnectionType.SSH) {
            TunnelSettings ts = c.getTunnelSettings();
            ts.setPort(port);
            ts.setMode(TunnelMode.MANUAL);
        }
    }
}
