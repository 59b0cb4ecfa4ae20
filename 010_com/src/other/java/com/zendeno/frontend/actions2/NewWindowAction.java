/*
 * Toolbar action that opens another application window. It first lets the owner prepare through
 * prepareNewWindow. It then shows a wait cursor on the owner's window while FrontendApplication
 * opens the new window, and restores the default cursor afterwards.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.actions.Messages;
import com.zendeno.frontend.actions.ProfileContext;

import javax.swing.Action;
import java.awt.Cursor;
import java.awt.event.ActionEvent;

public class NewWindowAction extends ToolbarAction {
    private static final ActionIcon newWindowIcon = Dialogs.loadIcon("new_window.svg");

    private ProfileContext owner;

    public NewWindowAction(ProfileContext owner) {
        this.owner = owner;
        setActionName(Messages.getString("new.window.action"));
        newWindowIcon.applyTo(this);
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("new.window.description"));
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        owner.prepareNewWindow();

        // The wait cursor spans only the openNewWindow call and is set after prepareNewWindow has
        // finished.
        owner.setWindowCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        FrontendApplication.getInstance().openNewWindow();
        owner.setWindowCursor(Cursor.getDefaultCursor());
    }
}
