/*
 * Replaces whatever snapshot the active MainFrame shows: it closes the current snapshot and then
 * opens another, and does nothing when there is no active window.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.MainFrame;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Open ZendeNo session snapshot or HPROF snapshot.
 *
 */
public class OpenSnapshotAction extends BaseAction
{
    public OpenSnapshotAction(MainFrame frame)
    {
        this.frame = frame;

        putValue(NAME, "Open Snapshot");
        putValue(SMALL_ICON, openIcon);
        putValue(SHORT_DESCRIPTION, "Open a previously saved ZendeNo or HPROF binary snapshot file");
    }

    public static final Icon openIcon = FrontendUtil.loadImage("open_16.png");

    private MainFrame frame;

    public void actionPerformed(ActionEvent ev)
    {
        // The window acted on is the active one, not necessarily the frame given to the
        // constructor, and the cast requires it to be a MainFrame.
        MainFrame frame = (MainFrame)this.frame.getActiveWindow();
        if (frame == null) return;

        frame.closeSnapshot();
        frame.openSnapshot();
    }
}
