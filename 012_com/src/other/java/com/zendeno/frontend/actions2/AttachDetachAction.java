/*
 * A single toolbar button that switches between attach and detach, starting in attach mode and
 * disabled. Two fields shape it: mode decides what a click does, and running decides which label
 * and icon set is shown, which gives four looks. Callers change mode through showAttachMode or
 * showDetachMode, and change running through setRunning, which redraws the current mode.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.SessionFrame;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class AttachDetachAction extends ToolbarAction {

    private static final Icon detachedSmallIcon = FrontendUtil.loadImage("detached_16.png");
    private static final Icon detachedLargeIcon = FrontendUtil.loadImage("detached_24.png");
    private static final Icon attachedSmallIcon = FrontendUtil.loadImage("attached_16.png");
    private static final Icon attachedLargeIcon = FrontendUtil.loadImage("attached_24.png");
    private static final Icon startSmallIcon = FrontendUtil.loadImage("start_16.png");
    private static final Icon startLargeIcon = FrontendUtil.loadImage("start_24.png");
    private static final Icon stopSmallIcon = FrontendUtil.loadImage("stop_16.png");
    private static final Icon stopLargeIcon = FrontendUtil.loadImage("stop_24.png");

    private static final int ATTACH_MODE = 1;
    private static final int DETACH_MODE = 2;

    private SessionFrame window;
    private int mode;
    /**
     * False at construction, so the constructor's call to showAttachMode picks the attach labels
     * and icons.
     */
    private boolean running = false;

    public AttachDetachAction(SessionFrame window) {
        this.window = window;
        showAttachMode();
        setEnabled(false);
    }

    /**
     * In attach mode the frame starts the session. In detach mode the controller's retryConnection
     * is called.
     */
    public void actionPerformed(ActionEvent e) {
        SessionController controller = window.getMenuBarHolder();
        if (mode == ATTACH_MODE) {
            window.startSession();
        } else if (mode == DETACH_MODE) {
            controller.retryConnection();
        }
    }

    public void showDetachMode() {
        mode = DETACH_MODE;
        putValue(NAME, running ? "Stop Session" : "Detach Session");
        putValue(SMALL_ICON, running ? stopSmallIcon : detachedSmallIcon);
        putValue("largeIcon", running ? stopLargeIcon : detachedLargeIcon);
        putValue(SHORT_DESCRIPTION, running ? "Stop the currently profiled program" : "Detach session from running program and stop profiling");
    }

    public void showAttachMode() {
        mode = ATTACH_MODE;
        putValue(NAME, running ? "Start Program" : "Attach Session");
        putValue(SMALL_ICON, running ? startSmallIcon : attachedSmallIcon);
        putValue("largeIcon", running ? startLargeIcon : attachedLargeIcon);
        putValue(SHORT_DESCRIPTION, running ? "Start program and profile it" : "Attach session to running program and start profiling");
    }

    /**
     * Keeps the current mode and only swaps the look. For example, in detach mode with running
     * true the button reads "Stop Session" with the stop icons, and after setRunning(false) it
     * reads "Detach Session" with the detached icons.
     */
    public void setRunning(boolean running) {
        this.running = running;
        if (mode == ATTACH_MODE) {
            showAttachMode();
        } else {
            showDetachMode();
        }
    }
}
