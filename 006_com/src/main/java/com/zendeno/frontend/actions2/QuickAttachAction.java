/*
 * Toolbar action that skips the settings dialog: it builds a throwaway session of type
 * LOCAL_ATTACH with a fixed name, hides the start center if it is showing, and hands the session
 * to a FrontendFrame. The frame comes from the main window's navigateWindow call, and the session
 * is never added to the stored session list.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.startcenter.StartCenter;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.a.option.SessionType;
import com.zendeno.session.Session;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class QuickAttachAction extends ToolbarAction {

    private static final Icon quickAttachIcon = FrontendUtil.loadImage("attached_16.png");
    private BaseFrame mainWindow;
    
    public QuickAttachAction(BaseFrame mainWindow) {
        this.mainWindow = mainWindow;
        putValue(NAME, "Quick Attach");
        putValue(SMALL_ICON, quickAttachIcon);
        putValue(SHORT_DESCRIPTION, "Attach to a locally started JVM and profile it");
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        Session session = new Session();
        // The id is reset before the name and the connection type are set, so both of those values
        // are kept on the session that is opened.
        session.resetIdFromDefault();
        session.setName("Local attach");
        session.setConnectionType(SessionType.LOCAL_ATTACH);
        
        StartCenter fs = mainWindow.getOfflineState();
        if (fs.isVisible()) {
            // The start center is only hidden here, not dismissed the way NewSessionAction does
            // it.
            fs.setVisible(false);
        }
        // navigateWindow is asked for a FrontendFrame, so the cast matches the requested class and
        // the result may be null.
        FrontendFrame frontendFrame = (FrontendFrame) mainWindow.navigateWindow(FrontendFrame.class, mainWindow);
        // null when the user cancels the choice of window (navigateWindow)
        if (frontendFrame != null) {
            frontendFrame.reopenSession(session);
        }
    }
    
}
