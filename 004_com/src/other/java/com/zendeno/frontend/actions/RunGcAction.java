/*
 * Toolbar and menu action that asks the main window's session controller to run a garbage
 * collection. Its localized texts and icons are set in the constructor, and it starts disabled
 * until other code enables it.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class RunGcAction extends ToolbarAction {

    /**
     * Public so other components can show the same images for this command.
     */
    public static final Icon smallIcon = FrontendUtil.loadImage("recycle_16.png");

    public static final Icon largeIcon = FrontendUtil.loadImage("recycle_24.png");

    private MainWindow mainWindow;

    public RunGcAction(MainWindow mainWindow) {
        this.mainWindow = mainWindow;
        putValue(NAME, FrontendMessages.getMessage("run.gc.action"));
        setToolbarText(FrontendMessages.getMessage("run.gc.toolbar"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("run.gc.description"));
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        mainWindow.getSessionController().runGc();
    }
}
