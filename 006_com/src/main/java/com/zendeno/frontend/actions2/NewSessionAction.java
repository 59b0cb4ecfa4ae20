/*
 * Toolbar action that creates a fresh Session, shows it in the session settings dialog, and then,
 * depending on the dialog result, may add it to the stored session list and open it. A connection
 * type can be preset with setLaunchConfig, and it applies to the next trigger only. The new
 * session is opened through the start center when that is visible, otherwise in the frame when the
 * frame is a FrontendFrame.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.filedialog.NameUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.settings.SessionSettingsPage;
import com.zendeno.frontend.startcenter.StartCenter;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.Session;
import com.zendeno.a.option.SessionType;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Icon;

public class NewSessionAction extends ToolbarAction {
    
    private static final Icon newSessionIcon = FrontendUtil.loadImage("new_session_16.png");
    private BaseFrame mainWindow;
    /**
     * Connection type for the next session this action creates, or null to keep the Session
     * defaults; actionPerformed clears it once it is used.
     */
    private SessionType launchConfig;
    
    public NewSessionAction(BaseFrame mainWindow) {
        this.mainWindow = mainWindow;
        putValue(NAME, "New Session");
        putValue(SMALL_ICON, newSessionIcon);
        putValue(SHORT_DESCRIPTION, "Configure a new profiling session");
    }
    
    public void setLaunchConfig(SessionType launchConfig) {
        this.launchConfig = launchConfig;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The dialog is parented to the window that fired the event, and to the main window's
        // handle when no window is found for it.
        Window w = findWindow(e);
        if (w==null) {
            w = mainWindow.getWindowHandle();
        }
        SessionSettingsPage page = SessionSettingsPage.getInstance(w, mainWindow);
        ConfigStore cs = ConfigStore.getInstance();
        List sessions = cs.getSessions();
        Session session = new Session();
        
        if (launchConfig!=null) {
            session.setConnectionType(launchConfig);
            // Cleared right away so a preset applies to exactly one new session, and later
            // triggers start from the defaults.
            launchConfig = null;
        }
        
        // Runs before the dialog is shown, with the current stored sessions passed in, so the user
        // already sees the name it settles on.
        NameUtils.makeUnique(session, sessions);
        session.resetIdFromDefault();
        page.setSession(session);
        page.setVisible(true);
        if (!page.isConfirmed()) {
            sessions.add(session);
            // Saved before the session is opened, so the new entry is persisted even if the open
            // step below fails.
            cs.saveDefault();
            
            StartCenter fs = mainWindow.getOfflineState();
            if (fs.isVisible()) {
                // The start center opens the session itself and is then dismissed, so the frame
                // path below is not used as well.
                fs.openSession(session);
                fs.dismiss();
            } else {
                if (mainWindow instanceof FrontendFrame) {
                    ((FrontendFrame) mainWindow).reopenSession(session);
                }
            }
        }
    }
    
    

}
