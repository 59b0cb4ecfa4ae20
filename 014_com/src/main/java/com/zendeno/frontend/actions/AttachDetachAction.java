/*
 * Drives one toolbar button that switches between attaching to (or starting) a session, detaching
 * from (or stopping) it, and activating the IDE window. The mode field selects what
 * actionPerformed does. The methods attach, detach and getButtonSize each rewrite the button's
 * name, toolbar text, icons and tooltip to match that mode. The started flag only chooses between
 * the two wordings and icon sets of the attach and detach modes. Call setStarted when that flag
 * changes, so the labels stay in line with it.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class AttachDetachAction extends ToolbarAction
{
    private static final Icon detachedSmallIcon = IconLoader.loadIcon("detached_16.png");
    private static final Icon detachedLargeIcon = IconLoader.loadIcon("detached_24.png");
    private static final Icon attachedSmallIcon = IconLoader.loadIcon("attached_16.png");
    private static final Icon attachedLargeIcon = IconLoader.loadIcon("attached_24.png");
    private static final Icon startSmallIcon = IconLoader.loadIcon("start_16.png");
    private static final Icon startLargeIcon = IconLoader.loadIcon("start_24.png");
    private static final Icon stopSmallIcon = IconLoader.loadIcon("stop_16.png");
    private static final Icon stopLargeIcon = IconLoader.loadIcon("stop_24.png");
    private static final Icon ideSmallIcon = IconLoader.loadIcon("ide_16.png");
    private static final Icon ideLargeIcon = IconLoader.loadIcon("ide_24.png");
    private static final String ACTION_NAME_DETACH_WHEN_RUNNING = "Detach Current Session";
    private static final String ACTION_NAME_ATTACH_WHEN_STOPPED = "Attach Current Session";
    private static final String ACTION_NAME_DETACH_AFTER_STARTED = "Stop Current Session";
    private static final String ACTION_NAME_ATTACH_START_BEFORE_STARTED = "Start Current Session";
    private static final String ACTION_NAME_ACTIVATE_IDE = "Activate IDE window";

    /**
     * Selects the branch taken in actionPerformed. IDE mode stays set through detach and
     * setStarted, because detach returns early in it; a direct call to attach is the only shown
     * way out of it.
     */
    private enum Mode
    {
        ATTACH,
        DETACH,
        IDE
    }

    private SessionFrame session;

    /**
     * Switches the labels from attach/detach wording to start/stop wording. It is only changed in
     * the constructor and in setStarted, which refreshes the labels right away.
     */
    private boolean started;

    private Mode mode;

    public AttachDetachAction(SessionFrame session)
    {
        this.started = false;
        this.session = session;
        // started is set before attach runs, so the first labels use the attach wording ("Attach",
        // attached icons). The button then begins disabled.
        attach();
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        ProfilingController controller = session.getController();
        switch (mode)
        {
            case ATTACH:
                session.attachSession();
                break;
            case DETACH:
                controller.disconnectSession();
                break;
            case IDE:
                session.getIdeConnection().activateIde(session.getProfilingCommand());
                break;
        }
    }

    public void detach()
    {
        // IDE mode takes priority over detaching, so a button that already points at the IDE is
        // not turned back into a detach or stop button.
        if (mode == Mode.IDE) return;
        mode = Mode.DETACH;
        // For example, started true gives "Stop Current Session" with stop icons, and started
        // false gives "Detach Current Session" with detached icons.
        putValue(NAME, started ? ACTION_NAME_DETACH_AFTER_STARTED : ACTION_NAME_DETACH_WHEN_RUNNING);
        putValue("toolbarText", started ? "Stop" : "Detach");
        putValue(SMALL_ICON, started ? stopSmallIcon : detachedSmallIcon);
        putValue("largeIcon", started ? stopLargeIcon : detachedLargeIcon);
        putValue(SHORT_DESCRIPTION, started ? "Stop the currently profiled application" : "Detach session from profiled process and stop profiling");
    }

    /**
     * Puts the action into IDE mode, which detach and setStarted then leave alone. Unlike attach
     * and detach, it also enables the button. The toolbar text is a two-element array, so it shows
     * on two lines.
     */
    public void getButtonSize()
    {
        mode = Mode.IDE;
        putValue(NAME, ACTION_NAME_ACTIVATE_IDE);
        putValue("toolbarText", new String[] { "Activate", "IDE" });
        putValue(SMALL_ICON, ideSmallIcon);
        putValue("largeIcon", ideLargeIcon);
        putValue(SHORT_DESCRIPTION, "Activate the IDE window from which this profiling session was started");
        setEnabled(true);
    }

    public void attach()
    {
        mode = Mode.ATTACH;
        putValue(NAME, started ? ACTION_NAME_ATTACH_START_BEFORE_STARTED : ACTION_NAME_ATTACH_WHEN_STOPPED);
        putValue("toolbarText", started ? "Start" : "Attach");
        putValue(SMALL_ICON, started ? startSmallIcon : attachedSmallIcon);
        putValue("largeIcon", started ? startLargeIcon : attachedLargeIcon);
        putValue(SHORT_DESCRIPTION, started ? "Start application and profile it" : "Attach session to running process and start profiling");
    }

    public void setStarted(boolean started)
    {
        this.started = started;
        // Re-applies the current mode so the labels reflect the new flag. Any mode other than
        // ATTACH goes through detach, which does nothing in IDE mode.
        if (mode == Mode.ATTACH)
        {
            attach();
        }
        else
        {
            detach();
        }
    }
}
