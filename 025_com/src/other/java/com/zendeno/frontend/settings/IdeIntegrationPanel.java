/*
 * Settings tab that wraps an IdeIntegrationSection, built with the owning dialog, in a titled
 * border. applyValues writes nothing itself and always returns true.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.ComponentUtil;
import com.welneria.framework.gui.SettingsTab;
import com.zendeno.frontend.tags.Messages;

public class IdeIntegrationPanel extends SettingsTab {
    private IdeIntegrationSection integrationPanel;
    private SettingsDialog settingsDialog;

    public IdeIntegrationPanel(SettingsDialog dialog) {
        super(dialog);
        this.settingsDialog = dialog;
        initPanels();
    }

    @Override
    public boolean applyValues() {
        return true;
    }

    /**
     * Protected, so a subclass can change how the section is built and added.
     */
    protected void initPanels() {
        createIntegrationPanel();
        addPanel();
    }

    private void createIntegrationPanel() {
        integrationPanel = new IdeIntegrationSection(settingsDialog);
        ComponentUtil.addTitledBorder(integrationPanel, Messages.getString("ide.integration.title"));
    }

    private void addPanel() {
        add(integrationPanel);
    }

}
