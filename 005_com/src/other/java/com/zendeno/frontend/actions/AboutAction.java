/*
 * Menu action that shows the about dialog over the frame passed at construction.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.menu.AboutDialog;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class AboutAction extends ToolbarAction {
    private static final Icon icon = Dialogs.emptyIcon;
    private  BaseFrame owner;

    public AboutAction(BaseFrame owner) {
        this.owner = owner;
        setActionName(FrontendMessages.getMessage("about.zendeno.action"));
        putValue(Action.SMALL_ICON, icon);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("about.zendeno.description"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A new dialog is built on each trigger, so nothing is kept from one opening to the next;
        // the frame given to the constructor is its owner.
        AboutDialog aboutDialog = new AboutDialog(owner);
        aboutDialog.setVisible(true);
    }
}
