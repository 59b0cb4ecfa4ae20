/*
 * Toolbar action with a localized name, a tooltip and small and large compare icons. Triggering it
 * asks the application singleton to open a compare window, passing false to openCompareWindow.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.compare.CompareIcons;

import java.awt.event.ActionEvent;

/**
 * Start comparison in a new window
 */
public class CompareInNewWindowAction extends ToolbarAction {
    public CompareInNewWindowAction() {
        putValue(NAME, FrontendMessages.getMessage("compare.in.new.window.action"));
        putValue(SMALL_ICON, CompareIcons.smallIcon);
        putValue("largeIcon", CompareIcons.largeIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("compare.in.new.window.description"));
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        FrontendApplication.getInstance().openCompareWindow(false);
    }
}
