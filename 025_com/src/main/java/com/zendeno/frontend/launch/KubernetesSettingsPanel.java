/*
 * Settings page for Kubernetes sessions that wraps a single KubectlPanel in a titled border. It
 * forwards load, save and validation to that panel alongside the base settings panel.
 */
package com.zendeno.frontend.launch;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendMessages;

import net.miginfocom.swing.MigLayout;

public class KubernetesSettingsPanel extends AbstractSettingsPanel {
    private KubectlPanel kubectlPanel;

    public KubernetesSettingsPanel(PanelContext context) {
        super(context);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        kubectlPanel = new KubectlPanel();
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        SwingLafUtils.setTitledBorder(this, FrontendMessages.getMessage("kubernetes.settings.title"));
        // Replaces the layout manager left by the base layout so the kubectl panel fills the
        // width.
        setLayout(new MigLayout("insets 0", "[grow]"));

        add(kubectlPanel, "growx");
    }

    @Override
    public boolean validateSettings() {
        // Validity depends on the kubectl panel alone; the base class's validateSettings is not
        // called.
        return kubectlPanel.isInputValid();
    }

    @Override
    public boolean saveSettings(SessionConfig sessionConfig, boolean hasTemplateHotspots) {
        // Kubectl values are written only when hasTemplateHotspots is true. The base save runs
        // either way, and its result is returned.
        if (hasTemplateHotspots) {
            kubectlPanel.saveSettings(sessionConfig);
        }

        return super.saveSettings(sessionConfig, hasTemplateHotspots);
    }

    @Override
    public void loadSettings(SessionConfig sessionConfig) {
        super.loadSettings(sessionConfig);
        kubectlPanel.loadSettings(sessionConfig);
    }
}
