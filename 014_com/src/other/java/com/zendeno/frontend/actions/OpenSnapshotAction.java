/*
 * Handles a click by checking confirmAvailable, then resolving the session's target window and
 * asking it to refresh and to choose and open a snapshot. The target window is cast to
 * SessionFrame. A null target ends the action without any message.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Opens a saved ZendeNo or HPROF snapshot in the session's target window.
 */
public class OpenSnapshotAction extends ToolbarAction
{
    public static final Icon openIcon = IconLoader.loadIcon("open_16.png");

    private SessionFrame session;

    public OpenSnapshotAction(SessionFrame session)
    {
        this.session = session;

        putValue(NAME, "Open Snapshot");
        putValue(SMALL_ICON, openIcon);
        putValue(SHORT_DESCRIPTION, "Open a previously saved ZendeNo or HPROF binary snapshot file");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (!session.confirmAvailable("open snapshots from within the IDE")) return;

        SessionFrame target = (SessionFrame) session.getTargetWindow();
        if (target == null) return;
        // refreshView runs before chooseAndOpenSnapshot, so the target is refreshed whether or not
        // a snapshot is then opened.
        target.refreshView();
        target.chooseAndOpenSnapshot();
    }
}
