/*
 * One action that toggles between attaching (or starting) a profiling session and detaching (or
 * stopping) it. Two independent fields decide its behaviour. mode selects whether firing calls
 * mainWindow.startSession() or the session controller's disconnect(). running selects between the
 * attach/detach and the start/stop wording and icons. useAttachMode and useDetachMode set the mode
 * and relabel the action, while setRunning changes the wording inside the current mode.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionController;
import com.sylanex.widgets.BaseAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class AttachDetachAction extends BaseAction {
    private static final Icon smallDetachedIcon = GuiHelper.loadIcon("detached_16.png");
    private static final Icon largeDetachedIcon = GuiHelper.loadIcon("detached_24.png");
    private static final Icon smallAttachedIcon = GuiHelper.loadIcon("attached_16.png");
    private static final Icon largeAttachedIcon = GuiHelper.loadIcon("attached_24.png");
    private static final Icon smallStartIcon = GuiHelper.loadIcon("start_16.png");
    private static final Icon largeStartIcon = GuiHelper.loadIcon("start_24.png");
    private static final Icon smallStopIcon = GuiHelper.loadIcon("stop_16.png");
    private static final Icon largeStopIcon = GuiHelper.loadIcon("stop_24.png");

    /**
     * mode only ever holds one of these two values; apart from being distinct, the numbers carry
     * no meaning.
     */
    private static final int ATTACH_MODE = 1;
    private static final int DETACH_MODE = 2;

    private MainWindow mainWindow;
    private int mode;
    /**
     * Read by useAttachMode and useDetachMode, so it must be set before they run; setRunning does
     * this and then reapplies the current mode.
     */
    private boolean running = false;

    public AttachDetachAction(MainWindow mainWindow) {
        this.mainWindow = mainWindow;

        // Runs while running is still false, so a new action reads "Attach Session" and is
        // disabled.
        useAttachMode();
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SessionController controller = mainWindow.getSessionController();
        if (mode == ATTACH_MODE) {
            mainWindow.startSession();
        } else if (mode == DETACH_MODE) {
            controller.disconnect();
        }
    }

    /**
     * Replaces the name, toolbar text, both icons and the tooltip together, so no wording from the
     * previous mode remains.
     */
    public void useDetachMode() {
        mode = DETACH_MODE;
        putValue(NAME, running ? "Stop Session" : "Detach Session");
        putValue("toolbarText", running ? "Stop" : "Detach");
        putValue(SMALL_ICON, running ? smallStopIcon : smallDetachedIcon);
        putValue("largeIcon", running ? largeStopIcon : largeDetachedIcon);
        putValue(SHORT_DESCRIPTION, running ? "Stop the currently profiled program" : "Detach session from running program and stop profiling");
    }

    public void useAttachMode() {
        mode = ATTACH_MODE;
        putValue(NAME, running ? "Start Program" : "Attach Session");
        putValue("toolbarText", running ? "Start" : "Attach");
        putValue(SMALL_ICON, running ? smallStartIcon : smallAttachedIcon);
        putValue("largeIcon", running ? largeStartIcon : largeAttachedIcon);
        putValue(SHORT_DESCRIPTION, running ? "Start program and profile it" : "Attach session to running program and start profiling");
    }

    /**
     * Example: in detach mode, setRunning(true) turns "Detach Session" into "Stop Session" and
     * swaps in the stop icons, while mode stays DETACH_MODE.
     */
    public void setRunning(boolean running) {
        this.running = running;
        if (mode == ATTACH_MODE) {
            useAttachMode();
        } else {
            useDetachMode();
        }
    }
}
