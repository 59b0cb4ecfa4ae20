/*
 * Toolbar action labelled Start Center that calls the main window's runViewLoop when triggered. It
 * sets a two-line toolbar caption and a 16- and 24-pixel icon through custom action keys.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.window.BaseFrame;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class StartCenterAction extends ToolbarAction {
    
    private static final Icon smallIcon = FrontendUtil.loadImage("startcenter_16.png");
    private static final Icon largeIcon = FrontendUtil.loadImage("startcenter_24.png");

    private BaseFrame mainWindow;
    
    public StartCenterAction(BaseFrame mainWindow) {
        this.mainWindow = mainWindow;
        putValue(NAME, "Start Center");
        // The two strings under "toolbarText" give the toolbar button a two-line caption, while
        // NAME stays the single-line menu text.
        putValue("toolbarText", new String[] { "Start", "Center" });
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, "Show the start center");
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        mainWindow.runViewLoop();
    }

}
