/*
 * Settings tab that only hosts an IdeIntegrationPanel under an "IDE Integration" titled border. It
 * stores nothing itself, so saveSettings reports success unconditionally.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.SettingsPanel;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.Window;

public class IdeIntegrationTab extends SettingsPanel {
    private IdeIntegrationPanel integrationPanel;

    public IdeIntegrationTab(Window dialog) {
        super(dialog);
        this.initialize();
    }

    @Override
    public boolean saveSettings() {
        return true;
    }

    /**
     * The panel must be created and titled before it is added, because addIntegrationPanel adds
     * whatever the field holds.
     */
    protected void initialize() {
        this.createIntegrationPanel();
        this.addIntegrationPanel();
    }

    private void createIntegrationPanel() {
        this.integrationPanel = new IdeIntegrationPanel(this.getParentComponent());
        SwingLafUtils.setTitledBorder(this.integrationPanel, "IDE Integration");
    }

    private void addIntegrationPanel() {
        this.add(this.integrationPanel);
    }
}
