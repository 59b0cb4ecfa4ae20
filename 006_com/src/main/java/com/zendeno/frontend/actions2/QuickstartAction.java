/*
 * Toolbar action that calls the main window's showAboutDialog when triggered, and uses the shared
 * FrontendUtil.spacerIcon in place of its own image.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.window.BaseFrame;

import java.awt.event.ActionEvent;

public class QuickstartAction extends ToolbarAction {
    
    private BaseFrame mainWindow;
    
    public QuickstartAction(BaseFrame mainWindow) {
        this.mainWindow = mainWindow;
        putValue(NAME, "Show Quickstart Dialog");
        // The spacer icon gives this action an icon slot without a picture of its own.
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);
        putValue(SHORT_DESCRIPTION, "Show the quickstart dialog");
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        mainWindow.showAboutDialog();
    }

}
