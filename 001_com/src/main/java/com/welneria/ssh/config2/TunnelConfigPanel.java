/*
 * Wizard page for multi-hop tunnels: it shows the list of tunnel steps and, when isSshTunnel
 * holds, an authentication panel supplied by the wizard. Loading and saving copy the entries
 * between the config and the list, and pass the config to the auth panel under the same condition.
 * The page is valid only when there is at least one entry, every entry validates, the shown auth
 * fields validate, and the base checks pass.
 */
package com.welneria.ssh.config2;

import com.welneria.ssh.config.RemoteConfig;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TunnelConfigPanel extends WizardPage {

    private static final String TUNNEL_CONFIG_KEY = "tunnelConfig";

    private TunnelStepsPanel entriesPanel;
    private AuthPanel authPanel;

    public TunnelConfigPanel(SshTunnelWizard wizard) {
        super(wizard, TUNNEL_CONFIG_KEY);
        initPage();
    }

    @Override
    protected String getPageTitle() {
        return SshMessages.getString("configure.ssh.tunnel.label");
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        entriesPanel = new TunnelStepsPanel(this);
        // The panel comes from the wizard's createAuthPanel, and every later use of it is guarded
        // by isSshTunnel.
        authPanel = getConfig().createAuthPanel();
    }

    @Override
    protected JPanel createContentPanel() {
        // No insets, one component per line
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[grow]"));
        panel.add(new JLabel(SshMessages.getString("tunnel.steps.label")));
        // "grow" lets the steps list take the space the label leaves.
        panel.add(entriesPanel, "grow");
        if (isSshTunnel())
            panel.add(authPanel, "growx");
        return panel;
    }

    // FORMAT-MODEL

    @Override
    protected void loadStep(RemoteConfig config) {
        entriesPanel.setItems(config.getEntries());
        if (isSshTunnel())
            authPanel.loadStep(config);
    }

    @Override
    protected void saveStep(RemoteConfig config) {
        config.setEntries(entriesPanel.getItems());
        if (isSshTunnel())
            authPanel.saveStep(config);
    }

    // COMMANDS

    public void showPage() {
        selectStep(TUNNEL_CONFIG_KEY);
    }

    @Override
    public boolean isPageValid() {
        // The && chain short-circuits, so a missing or bad entry is reported before the auth
        // fields are checked, and only one error is raised at a time.
        return validateEntries() && (!isSshTunnel() || authPanel.validateFields(this)) && super.isPageValid();
    }

    private boolean validateEntries() {
        if (entriesPanel.getItems().isEmpty()) {
            if (!isShowing()) // Bring the page up before showing the error
                showPage();
            invalidData(SshMessages.getString("configure.ssh.tunnel.entries.alert"), entriesPanel);
            return false;
        }

        // When entries exist, the result depends only on the steps panel's per-item validation.
        return entriesPanel.validateItems();
    }
}
