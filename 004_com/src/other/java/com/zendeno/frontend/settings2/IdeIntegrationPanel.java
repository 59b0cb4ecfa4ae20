/*
 * A general-settings tab that shows an IdeIntegrationEditor inside a titled border. The editor is
 * built with the owning dialog, and the tab itself stores nothing when settings are applied.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SettingsTab;
import com.zendeno.frontend.FrontendMessages;

@SuppressWarnings("serial")
public class IdeIntegrationPanel extends SettingsTab {
    // ----------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------

    private GeneralSettingsDialog settingsDialog;

    private IdeIntegrationEditor ideIntegration;

    // ----------------------------------------------------------------------
    // Initialization
    // ----------------------------------------------------------------------
    
    public IdeIntegrationPanel(GeneralSettingsDialog settingsDialog) {
        super(settingsDialog);
        this.settingsDialog = settingsDialog;
        init();
    }
    
    // ----------------------------------------------------------------------
    // SettingsTab implementation
    // ----------------------------------------------------------------------

    @Override
    public boolean applySettings() {
        // Nothing is written here, so applying always succeeds for this tab.
        return true;
    }

    protected void init() {
        // The editor must exist before addPanel adds it, which is why it is created first.
        createIntegrationPanel();
        addPanel();
    }

    // ----------------------------------------------------------------------
    // Helper methods
    // ----------------------------------------------------------------------

    private void createIntegrationPanel() {
        ideIntegration = new IdeIntegrationEditor(settingsDialog);
        GuiUtils.setTitledBorder(ideIntegration, FrontendMessages.getMessage("ide.integration.title"));
    }

    private void addPanel() {
        add(ideIntegration);
    }
}
