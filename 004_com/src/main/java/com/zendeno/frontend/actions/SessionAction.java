/*
 * One toolbar button that switches among attach, detach and IDE-activation roles. showAttach,
 * showDetach and showIde each set the mode together with its label, icons and tooltip, and
 * actionPerformed dispatches on that mode. A separate running flag, set through setRunning, swaps
 * the attach/detach wording for start/stop wording without changing the mode or the operation
 * performed.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class SessionAction
extends ToolbarAction {
    public static final String DETACH_NAME = FrontendMessages.getMessage("detach.session.action");
    public static final String STOP_NAME = FrontendMessages.getMessage("stop.session.action");
    public static final String START_NAME = FrontendMessages.getMessage("start.session.action");
    public static final String ATTACH_NAME = FrontendMessages.getMessage("attach.session.action");
    private static final Icon detachedSmallIcon = FrontendUtil.loadImage("detached_16.png");
    private static final Icon detachedLargeIcon = FrontendUtil.loadImage("detached_24.png");
    private static final Icon attachedSmallIcon = FrontendUtil.loadImage("attached_16.png");
    private static final Icon attachedLargeIcon = FrontendUtil.loadImage("attached_24.png");
    private static final Icon startSmallIcon = FrontendUtil.loadImage("start_16.png");
    private static final Icon startLargeIcon = FrontendUtil.loadImage("start_24.png");
    private static final Icon stopSmallIcon = FrontendUtil.loadImage("stop_16.png");
    private static final Icon stopLarge = FrontendUtil.loadImage("stop_24.png");
    private static final Icon ideSmallIcon = FrontendUtil.loadImage("ide_16.png");
    private static final Icon ideLargeIcon = FrontendUtil.loadImage("ide_24.png");
    private MainWindow frame;
    /**
     * Set to ATTACH by the constructor. IDE mode is kept through showDetach and setRunning, and
     * only showAttach leaves it.
     */
    private SessionMode mode;
    /**
     * True selects the start/stop texts and icons; false selects the attach/detach ones.
     */
    private boolean running = false;

    public SessionAction(MainWindow frame) {
        this.frame = frame;
        this.showAttach();
        this.setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ProfilingSession session = this.frame.getSession();
        switch (this.mode) {
            case DETACH: {
                // This also runs when the button reads Stop, because running changes only the
                // labels.
                session.disconnectSession();
                break;
            }
            case ATTACH: {
                this.frame.attachSession();
                break;
            }
            case IDE: {
                // This is the last case, so the missing break has no effect.
                this.frame.getIdeIntegration().activate(this.frame.getIdeSession());
            }
        }
    }

    public void showDetach() {
        // Once in IDE mode, detach requests are ignored and the IDE role stays.
        if (this.mode == SessionMode.IDE) {
            return;
        }
        this.mode = SessionMode.DETACH;
        // With running true the button shows STOP_NAME and the stop icons; with false it shows
        // DETACH_NAME and the detached icons.
        this.putValue("Name", this.running ? STOP_NAME : DETACH_NAME);
        this.setToolbarText(this.running ? FrontendMessages.getMessage("stop.session.toolbar") : FrontendMessages.getMessage("detach.session.toolbar"));
        this.putValue("SmallIcon", this.running ? stopSmallIcon : detachedSmallIcon);
        this.putValue("largeIcon", this.running ? stopLarge : detachedLargeIcon);
        this.putValue("ShortDescription", this.running ? FrontendMessages.getMessage("stop.session.description") : FrontendMessages.getMessage("detach.session.description"));
    }

    public void showIde() {
        this.mode = SessionMode.IDE;
        this.putValue("Name", FrontendMessages.getMessage("activate.ide.action"));
        this.setToolbarText(FrontendMessages.getMessage("activate.ide.toolbar"));
        this.putValue("SmallIcon", ideSmallIcon);
        this.putValue("largeIcon", ideLargeIcon);
        this.putValue("ShortDescription", FrontendMessages.getMessage("activate.ide.description"));
        // Only this role enables the action; showAttach and showDetach leave the enabled state
        // unchanged.
        this.setEnabled(true);
    }

    public void showAttach() {
        this.mode = SessionMode.ATTACH;
        // Unlike showDetach there is no IDE check here, so this replaces IDE mode.
        this.putValue("Name", this.running ? START_NAME : ATTACH_NAME);
        this.setToolbarText(this.running ? FrontendMessages.getMessage("start.session.toolbar") : FrontendMessages.getMessage("attach.session.toolbar"));
        this.putValue("SmallIcon", this.running ? startSmallIcon : attachedSmallIcon);
        this.putValue("largeIcon", this.running ? startLargeIcon : attachedLargeIcon);
        this.putValue("ShortDescription", this.running ? FrontendMessages.getMessage("start.session.description") : FrontendMessages.getMessage("attach.session.description"));
    }

    public void setRunning(boolean running) {
        this.running = running;
        // In IDE mode this reaches showDetach, which returns at once, so only the flag is stored
        // and the IDE labels remain.
        if (this.mode == SessionMode.ATTACH) {
            this.showAttach();
        } else {
            this.showDetach();
        }
    }

    private static enum SessionMode {
        ATTACH,
        DETACH,
        IDE;

    }
}
