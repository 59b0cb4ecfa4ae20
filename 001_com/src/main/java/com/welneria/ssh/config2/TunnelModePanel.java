/*
 * First wizard page, where the user picks the tunnel mode from an enum selector. Each selection is
 * written to the config at once. If the new mode differs from the stored one, the config's host
 * verification and the wizard's SSH options page are refreshed. Once the steps are no longer
 * pending, the wizard's steps and buttons are also rebuilt. The OpenSSH option is hidden unless
 * the wizard allowed it, and the direct mode is labelled with the wizard's subtitle.
 */
package com.welneria.ssh.config2;

import com.welneria.framework.gui.EnumSelector;
import com.welneria.framework.gui.InfoLabel;
import com.welneria.ssh.config.RemoteConfig;
import com.welneria.ssh.config.TunnelMode;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TunnelModePanel extends WizardPage {

    private static final String PAGE_ID = TunnelModePanel.class.getName();

    private final boolean openSshAllowed;

    private EnumSelector<TunnelMode> modeSelector;

    public TunnelModePanel(SshTunnelWizard wizard, boolean openSshAllowed) {
        super(wizard, PAGE_ID);
        this.openSshAllowed = openSshAllowed;
        initPage();
    }

    public TunnelMode getSelectedMode() {
        return modeSelector.getSelected();
    }

    @Override
    protected String getPageTitle() {
        return SshMessages.getString("choose.tunnel.mode.label");
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        header.setVisible(false);
        modeSelector = new EnumSelector<TunnelMode>(TunnelMode.values()) {
            @Override
            protected String getLabel(TunnelMode element) {
                String result;
                switch(element) {
                case DIRECT:
                    // getConfig returns the owning wizard here, and its subtitle labels the direct
                    // mode.
                    result = TunnelModePanel.this.getConfig().getSubtitle();
                    break;
                default:
                    result = super.getLabel(element);
                break;
                }
                return result;
            }

            @Override
            protected boolean isOptionShown(TunnelMode option) {
                return option != TunnelMode.OPENSSH || openSshAllowed; // OpenSSH only when the wizard allows it
            }
        };

        modeSelector.addActionListener(event -> {
            SshTunnelWizard wizard = getConfig();
            RemoteConfig config = wizard.getConfig();
            // The change has to be detected before saveStep overwrites the old mode.
            boolean tunnelModeChanged = config.getTunnelMode() != modeSelector.getSelected();
            // Saving on every selection keeps the config's mode current, so the options refresh
            // and the step rebuild below both read the new mode.
            saveStep(config);
            if (tunnelModeChanged) {
                // Re-do SSH options if mode is changing
                config.refreshVerifyHosts();
                wizard.refreshSshOptions();
            }
            // While the steps are pending the mode is not confirmed yet, so the wizard rebuilds
            // its steps later, on the "defineRest" step.
            if (!wizard.isStepsPending()) {
                wizard.updateSteps();
                wizard.updateButtons();
            }
        });
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
        panel.add(new InfoLabel(SshMessages.getHtml("tunnel.mode.info",
                "Please choose the type of SSH connection that you want to configure." +
                "<p>The fastest and most reliable mode is the built-in SSH mode. " +
                "For more complex situations, ZendeNo can set up a tunnel with your locally installed OpenSSH client.</p>")),
                "growx, wrap para");
        modeSelector.addTo(panel);
        return panel;
    }

    @Override
    protected boolean isFirstPage() {
        return true;
    }

    // FORMAT-MODEL

    @Override
    protected void loadStep(RemoteConfig config) {
        // Shows the config's stored mode as the current selection.
        modeSelector.setSelected(config.getTunnelMode());
    }

    @Override
    protected void saveStep(RemoteConfig config) {
        // Overwrites the stored mode. The action listener compares the old and new modes before
        // calling this.
        config.setTunnelMode(modeSelector.getSelected());
    }
}
