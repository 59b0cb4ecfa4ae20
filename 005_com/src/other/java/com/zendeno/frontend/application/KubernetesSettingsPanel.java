/*
 * Session settings panel for Kubernetes sessions; it adds a KubectlSettingsPanel after the base
 * components and delegates validation, loading and saving of the kubectl options to it.
 */
package com.zendeno.frontend.application;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.SessionConfig2;

import net.miginfocom.swing.MigLayout;

public class KubernetesSettingsPanel extends SessionSettingsPanel
{
    private KubectlSettingsPanel kubectlPanel;

    public KubernetesSettingsPanel(ProfiledJvmPanel parent)
    {
        super(parent);
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        kubectlPanel = new KubectlSettingsPanel();
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        SwingUtils.setTitledBorder(this, FrontendMessages.getMessage("kubernetes.settings.title"));
        setLayout(new MigLayout("insets 0", "[grow]"));
        add(kubectlPanel, "growx");
    }

    @Override
    public boolean validateInput()
    {
        // Only the kubectl panel is checked; the superclass validation is not called.
        return kubectlPanel.isInputValid();
    }

    @Override
    public boolean saveSettings(SessionConfig2 sessionConfig, boolean complete)
    {
        // kubectl options are written only for a complete save, while the superclass save runs in
        // both cases and supplies the return value.
        if (complete) {
            kubectlPanel.saveSettings(sessionConfig);
        }
        return super.saveSettings(sessionConfig, complete);
    }

    @Override
    public void loadSettings(SessionConfig2 sessionConfig)
    {
        super.loadSettings(sessionConfig);
        kubectlPanel.loadSettings(sessionConfig);
    }
}
