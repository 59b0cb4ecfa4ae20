/*
 * Toolbar action that opens the general integration dialog on the owner's main window with the IDE
 * integration tab preselected, instead of the per-type session dialog used by
 * BaseIntegrationAction.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.actions.ProfileContext;
import com.zendeno.frontend.dialogs.integration.IdeIntegrationPanel;
import com.zendeno.frontend.dialogs.integration.IntegrationDialog;

import javax.swing.Action;
import java.awt.event.ActionEvent;

public class IdeIntegrationAction extends ToolbarAction {
    private ProfileContext owner;

    public IdeIntegrationAction(ProfileContext owner) {
        this.owner = owner;
        setActionName(FrontendMessages.getString("ide.integrations.action"));
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getString("ide.integrations.description"));
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        IntegrationDialog integrationDialog = new IntegrationDialog(owner.getMainWindow());
        // The tab is selected before setVisible so the dialog first appears on that tab.
        integrationDialog.selectTab(IdeIntegrationPanel.class);
        integrationDialog.setVisible(true);
    }
}
