/*
 * Editor panel that wraps a ServerAddress component, created with the settings dialog and given a
 * titled border, and adds it using the panel's default layout. applySettings writes nothing and
 * always returns true, so this panel never vetoes applying.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.EditorComponent;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.panels.MessageBundle;

public class IdeIntegrationPanel extends EditorComponent {

    private ServerAddress integrationPanel;
    private SettingsDialog settingsDialog;

    public IdeIntegrationPanel(SettingsDialog parentDialog) {
        super(parentDialog);
        this.settingsDialog = parentDialog;
        initComponents();
    }

    @Override
    public boolean applySettings() {
        return true;
    }

    protected void initComponents() {
        createIntegrationPanel();
        addComponents();
    }

    private void createIntegrationPanel() {
        integrationPanel = new ServerAddress(settingsDialog);
        SwingUtils.setTitledBorder(integrationPanel, MessageBundle.getMessage("ide.integration.title"));
    }

    private void addComponents() {
        add(integrationPanel);
    }
}
