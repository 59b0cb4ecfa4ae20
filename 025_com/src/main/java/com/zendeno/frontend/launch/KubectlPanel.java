/*
 * Panel that reaches a cluster through kubectl, either locally or on a remote host over SSH. A
 * KubectlMode radio group picks the mode. Below it sit an SSH settings editor and a TunnelPanel,
 * and their labels and the editor are enabled-bound to the remote radio button. loadSettings and
 * saveSettings pass the same SessionConfig to the group, the SSH editor and the tunnel panel in
 * turn. isInputValid checks the SSH parts only in remote mode.
 */
package com.zendeno.frontend.launch;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.GuiConstants;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.ErrorHandler;
import com.welneria.ssh.config.RemoteType;
import com.welneria.ssh.config.RemoteConfig;
import com.welneria.ssh.config2.RemoteTargetPanel;
import com.welneria.ssh.config2.TunnelStepsPanel2;
import com.welneria.ssh.config2.SshTunnelWizard;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.config.SessionConfig;
import com.zendeno.settings2.KubectlMode;
import com.zendeno.config.ssh.ProfilerSshSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.session.tunnel.TunnelMode;
import com.zendeno.frontend.session.tunnel.TunnelPanel;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class KubectlPanel extends JPanel {
    private EnumRadioButtonGroup<KubectlMode> connectionGroup;
    private KubectlTunnelDefaults sshSettings;
    private TunnelPanel tunnelPanel;

    public KubectlPanel() {
        initComponents();
        initLayout();
    }

    private void initComponents() {
        connectionGroup = new EnumRadioButtonGroup<>(KubectlMode.values());
        sshSettings = new KubectlTunnelDefaults();
        tunnelPanel = new TunnelPanel(false);
    }

    private void initLayout() {
        setLayout(new MigLayout("wrap, insets 0", "[][grow]"));

        StyledLabel executableLabel = new StyledLabel();
        // The executable name goes in as the message argument.
        StyledLabelBuilder.setStyledText(executableLabel, FrontendMessages.getMessage("executable.location.label", new Object[]{"kubectl"}));
        add(executableLabel, "spanx, wrap unrel");

        connectionGroup.addAllTo(this, "spanx");

        String gapLeft = "gapleft " + GuiConstants.INDENT;
        // This label is bound to the SSH editor rather than to the button. The editor itself is
        // bound to the remote button on the next lines.
        add(SwingLafUtils.bindEnabled(new JLabel(FrontendMessages.getMessage("ssh.connection.label")), sshSettings), gapLeft);
        JRadioButton sshButton = connectionGroup.getButton(KubectlMode.KUBECTL_REMOTE);
        add(SwingLafUtils.bindEnabled(sshSettings, sshButton), "growx");
        add(SwingLafUtils.bindEnabled(tunnelPanel.getLabel(), sshButton), gapLeft);
        add(tunnelPanel, "growx");
    }

    public void loadSettings(SessionConfig sessionConfig) {
        connectionGroup.selectKey(sessionConfig.getKubectlConnectionType());
        sshSettings.loadFrom(sessionConfig);
        tunnelPanel.loadSettings(sessionConfig);
    }

    public void saveSettings(SessionConfig sessionConfig) {
        KubectlMode type = connectionGroup.getSelectedKey();
        sessionConfig.setKubectlConnectionType(type);
        // The remote mode also forces the remote type to SSH; local mode leaves the stored remote
        // type alone.
        if (type == KubectlMode.KUBECTL_REMOTE) {
            sessionConfig.setRemoteType(RemoteType.SSH);
        }

        // SSH and tunnel values are written in both modes, so they survive a switch to local.
        sshSettings.saveTo(sessionConfig);
        tunnelPanel.saveSettings(sessionConfig);
    }

    public boolean isInputValid() {
        // && binds tighter than ||, so local mode is always valid. Remote mode needs valid SSH
        // input, and only then is the tunnel checked against the SSH editor's error handler.
        return connectionGroup.isKeySelected(KubectlMode.KUBECTL_LOCAL) ||
                sshSettings.validateInput() && tunnelPanel.isValidFor(sshSettings.getErrorHandler());
    }

    /**
     * SSH panel that uses profiler SSH settings and the direct tunnel mode. Its error handler is
     * the one isInputValid checks the tunnel with.
     */
    private static class KubectlTunnelDefaults extends TunnelStepsPanel2.StepsEditButtonPanel {
        @Override
        protected RemoteConfig createStep() {
            return new ProfilerSshSettings();
        }

        @Override
        protected SshTunnelWizard createConfig() {
            // The tunnel configuration uses the direct mode, which carries kubectl-specific info
            // and description texts.
            return new DirectTunnelMode();
        }

        @Override
        protected ErrorHandler getErrorHandler() {
            return RemoteTargetPanel.DEFAULT_ERROR_HANDLER;
        }
    }

    private static class DirectTunnelMode extends TunnelMode {
        public DirectTunnelMode() {
            super(false);
        }

        @Override
        public String getInfoText() {
            return FrontendMessages.getMessage("kubectl.tunnel.mode.direct.info.label");
        }

        @Override
        public String getDescription() {
            return FrontendMessages.getMessage("kubectl.tunnel.mode.direct.description.label");
        }
    }
}
