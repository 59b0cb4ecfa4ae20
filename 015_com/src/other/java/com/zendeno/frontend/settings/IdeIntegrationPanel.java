/*
 * Settings tab that wraps an IdeIntegrationSettings component in a titled "IDE Integration"
 * border.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.SettingsPage;

public class IdeIntegrationPanel extends SettingsPage {

    private IdeIntegrationSettings integrationPanel;
    private GeneralSettingsDialog owner;

    public IdeIntegrationPanel(GeneralSettingsDialog owner){
        super(owner);
        this.owner = owner;
        init();
    }

    @Override
    public boolean applyChanges() {
        // Nothing is stored by this page, so applying always succeeds.
        return true;
    }

    protected void init(){
        createIntegrationPanel();
        addComponents();
    }

    private void createIntegrationPanel(){
        integrationPanel = new IdeIntegrationSettings(owner);
        EditorUiUtils.addTitledBorder(integrationPanel, "IDE Integration");
    }

    private void addComponents(){
        add(integrationPanel);
    }


}
