/*
 * Action that opens another main application window, using the comparison frame's icons so the
 * menu and toolbar show the same image.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CompareInNewWindowAction extends ToolbarAction {

    public CompareInNewWindowAction() {
        setActionName(FrontendMessages.getMessage("compare.in.new.window.action"));
        putValue(Action.SMALL_ICON, ComparisonFrame.icon16);
        putValue("largeIcon", ComparisonFrame.icon24);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("compare.in.new.window.description"));
    }

    public void actionPerformed(ActionEvent e) {
        // Asks the singleton application for a new window on each trigger and passes false to
        // showNewWindow.
        FrontendApplication.getInstance().showNewWindow(false);
    }
}
