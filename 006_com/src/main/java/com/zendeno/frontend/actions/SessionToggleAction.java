/*
 * A single toolbar button that switches between two stored states. setAttachState and
 * setDetachState select a state and rewrite the name, toolbar text, icons and tooltip according to
 * the running flag. setRunning changes that flag and reapplies the current state so the labels
 * follow. actionPerformed branches only on the stored state, never on the running flag.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class SessionToggleAction extends ToolbarAction {
    private static final Icon detachedSmallIcon = FrontendUtil.loadImage("detached_16.png");
    private static final Icon detachedLargeIcon = FrontendUtil.loadImage("detached_24.png");
    private static final Icon attachedSmallIcon = FrontendUtil.loadImage("attached_16.png");
    private static final Icon attachedLargeIcon = FrontendUtil.loadImage("attached_24.png");
    private static final Icon startSmallIcon = FrontendUtil.loadImage("start_16.png");
    private static final Icon startLargeIcon = FrontendUtil.loadImage("start_24.png");
    private static final Icon stopSmallIcon = FrontendUtil.loadImage("stop_16.png");
    private static final Icon stopLargeIcon = FrontendUtil.loadImage("stop_24.png");
    /**
     * The state starts as ATTACH_STATE because the constructor calls setAttachState.
     */
    private static final int ATTACH_STATE = 1;
    private static final int DETACH_STATE = 2;
    private FrontendFrame frontend;
    private int state;
    /**
     * Read only when a state is applied, so after it changes the state must be reapplied to
     * refresh the labels, which setRunning does.
     */
    private boolean running = false;

    public SessionToggleAction(FrontendFrame frontend) {
        this.frontend = frontend;
        setAttachState();
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        ProfilingSessionController sessionControl = this.frontend.getSessionControl();
        // ATTACH_STATE calls the frame's stopSession, DETACH_STATE calls disconnect on the session
        // control, and any other value does nothing.
        if (this.state == ATTACH_STATE) {
            this.frontend.stopSession();
        } else if (this.state == DETACH_STATE) {
            sessionControl.disconnect();
        }
    }

    public void setDetachState() {
        this.state = DETACH_STATE;
        // Example: with running true this gives "Stop Current Session", "Stop" and the stop icons;
        // with running false it gives the detach wording and icons.
        putValue("Name", this.running ? "Stop Current Session" : "Detach Current Session");
        putValue("toolbarText", this.running ? "Stop" : "Detach");
        putValue("SmallIcon", this.running ? stopSmallIcon : detachedSmallIcon);
        putValue("largeIcon", this.running ? stopLargeIcon : detachedLargeIcon);
        putValue("ShortDescription", this.running ? "Stop the currently profiled program" : "Detach session from running program and stop profiling");
    }

    public void setAttachState() {
        this.state = ATTACH_STATE;
        putValue("Name", this.running ? "Start Current Session" : "Attach Current Session");
        putValue("toolbarText", this.running ? "Start" : "Attach");
        putValue("SmallIcon", this.running ? startSmallIcon : attachedSmallIcon);
        putValue("largeIcon", this.running ? startLargeIcon : attachedLargeIcon);
        putValue("ShortDescription", this.running ? "Start program and profile it" : "Attach session to running program and start profiling");
    }

    /**
     * Example: in DETACH_STATE, switching running to true reruns setDetachState and the button
     * text changes from "Detach" to "Stop"; the state itself is kept.
     */
    public void setRunning(boolean running) {
        this.running = running;
        if (this.state == ATTACH_STATE) {
            setAttachState();
        } else {
            setDetachState();
        }
    }
}
