/*
 * Edits where the kubectl executable runs for a session. A radio group picks local or remote mode,
 * and for remote mode an embedded SSH connection panel and a SocksProxyPanel supply the
 * connection. loadSettings and saveSettings copy the mode and both subpanels from and to a
 * SessionConfig2. isInputValid checks the subpanels only when local mode is not selected. The two
 * nested classes configure the embedded SSH panel with its settings object, tunnel wizard and
 * tokenizer.
 */
package com.zendeno.frontend.application;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TagTokenizer;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.ssh.config.RemoteType;
import com.welneria.ssh.config.SshConfig;
import com.welneria.ssh.ui.SshConnectionPanel;
import com.welneria.ssh.ui.SshPanels;
import com.welneria.ssh.ui.SshTunnelWizard;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.connection.ProfilerTunnelWizard;
import com.zendeno.frontend.panels.connection.SocksProxyPanel;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.ssh.SshConnectionSettings;
import com.zendeno.settings2.KubectlMode;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class KubectlSettingsPanel extends JPanel
{
    private KubectlModeFactory sshPanel;
    private SocksProxyPanel tunnelPanel;
    private EnumRadioButtonGroup<KubectlMode> modeGroup;

    public KubectlSettingsPanel()
    {
        createComponents();
        layoutComponents();
    }

    private void createComponents()
    {
        modeGroup = new EnumRadioButtonGroup<>(KubectlMode.values());
        sshPanel = new KubectlModeFactory();
        tunnelPanel = new SocksProxyPanel(false);
    }

    private void layoutComponents()
    {
        setLayout(new MigLayout("wrap, insets 0", "[][grow]"));
        StyledLabel kubectlLabel = new StyledLabel();
        StyledLabelBuilder.setStyledText(kubectlLabel, FrontendMessages.getMessage("executable.location.label", new Object[]{"kubectl"}));
        add(kubectlLabel, "spanx, wrap unrel");
        modeGroup.addButtons(this, "spanx");
        String gapLeftIndent = "gapleft " + ThemeColors.INDENT;
        // The label's enabled binding targets sshPanel, and sshPanel's own binding targets the
        // remote button, so the label is chained to that radio button through the panel.
        add(SwingLafUtils.bindEnabled(new JLabel(FrontendMessages.getMessage("ssh.connection.label")), sshPanel), gapLeftIndent);
        JRadioButton remoteButton = modeGroup.getButton(KubectlMode.KUBECTL_REMOTE);
        add(SwingLafUtils.bindEnabled(sshPanel, remoteButton), "growx");
        add(SwingLafUtils.bindEnabled(tunnelPanel.getCheckBox(), remoteButton), gapLeftIndent);
        add(tunnelPanel, "growx");
    }

    public void loadSettings(SessionConfig2 sessionSettings)
    {
        modeGroup.setSelectedValue(sessionSettings.getKubectlMode());
        sshPanel.loadFrom(sessionSettings);
        tunnelPanel.load(sessionSettings);
    }

    public void saveSettings(SessionConfig2 sessionSettings)
    {
        KubectlMode mode = modeGroup.getSelectedValue();
        sessionSettings.setKubectlMode(mode);
        // Remote mode also sets the session's remote type to SSH; in local mode the stored remote
        // type is left unchanged.
        if (mode == KubectlMode.KUBECTL_REMOTE) {
            sessionSettings.setRemoteType(RemoteType.SSH);
        }
        // Both subpanels are saved in every mode, so their values are kept even while local mode
        // is selected.
        sshPanel.saveTo(sessionSettings);
        tunnelPanel.store(sessionSettings);
    }

    public boolean isInputValid()
    {
        // && binds tighter than ||, so this reads local || (connection valid && proxy valid). In
        // local mode neither subpanel is checked, and the proxy check uses the SSH panel's
        // tokenizer.
        return modeGroup.isSelected(KubectlMode.KUBECTL_LOCAL) || sshPanel.isConnectionValid() && tunnelPanel.validate(sshPanel.getTokenizer());
    }

    /**
     * Supplies the embedded SSH panel with a SshConnectionSettings object, a DirectTunnelMode
     * wizard and the default tokenizer from SshPanels.
     */
    private static class KubectlModeFactory extends SshConnectionPanel.Embedded
    {
        @Override
        protected SshConfig createSshConfig()
        {
            return new SshConnectionSettings();
        }

        @Override
        protected SshTunnelWizard createTunnelWizard()
        {
            return new DirectTunnelMode();
        }

        @Override
        protected TagTokenizer getTokenizer()
        {
            return SshPanels.DEFAULT_TOKENIZER;
        }
    }

    /**
     * Tunnel wizard that passes false to its superclass and replaces the info and description
     * texts with kubectl-specific messages.
     */
    private static class DirectTunnelMode extends ProfilerTunnelWizard
    {
        public DirectTunnelMode()
        {
            super(false);
        }

        @Override
        public String getInfoLabel()
        {
            return FrontendMessages.getMessage("kubectl.tunnel.mode.direct.info.label");
        }

        @Override
        public String getDescription()
        {
            return FrontendMessages.getMessage("kubectl.tunnel.mode.direct.description.label");
        }
    }
}
