/*
 * Toolbar action that brings the quickstart back: it re-enables the QUICKSTART dialog entry, saves
 * the global settings, then asks the owner to show the quickstart.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.config.GlobalSettings;
import com.zendeno.config.general.QuickstartTarget;
import com.zendeno.frontend.actions.Messages;
import com.zendeno.frontend.actions.ProfileContext;

import javax.swing.Action;
import java.awt.event.ActionEvent;

public class QuickstartAction extends ToolbarAction {
    private ProfileContext owner;

    public QuickstartAction(ProfileContext owner) {
        this.owner = owner;
        setActionName(Messages.getString("quickstart.dialog.action"));
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("quickstart.dialog.description"));
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        GlobalSettings.getInstance().getDialogSettings().getEntry(QuickstartTarget.QUICKSTART)
                .setEnabled(true);
        // Settings are saved before showQuickstart runs, so the re-enabled entry is persisted
        // whatever happens in the quickstart afterwards.
        GlobalSettings.getInstance().save();
        owner.showQuickstart();
    }
}
