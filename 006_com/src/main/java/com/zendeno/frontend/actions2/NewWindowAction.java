/*
 * Toolbar action that repaints the owning frame, shows a wait cursor while FrontendApplication
 * resets its sessions, and then returns to the default cursor. The repaint comes first so the
 * frame is drawn before the blocking reset begins.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.window.BaseFrame;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class NewWindowAction extends AbstractAction {

    private static final Icon newWindowIcon = FrontendUtil.loadImage("new_window_16.png");
    private BaseFrame mainWindow;
    
    public NewWindowAction(BaseFrame mainWindow) {
        this.mainWindow = mainWindow;
        putValue(NAME, "New Window");
        putValue(SMALL_ICON, newWindowIcon);
        putValue(SHORT_DESCRIPTION, "Open a new window and show ZendeNo's start center");
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Repaints the frame before the cursor changes and the reset runs, so a stale frame is not
        // left on screen during the call.
        mainWindow.repaintFrame();
        mainWindow.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        FrontendApplication.getInstance().resetSessions();
        // The default cursor is not restored if resetSessions throws.
        mainWindow.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

}
