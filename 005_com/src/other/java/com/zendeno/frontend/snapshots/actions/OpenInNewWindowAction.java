/*
 * Menu action bound to a SnapshotList target. It takes its label, tooltip and icon from the
 * snapshot messages, and on trigger it just calls the list's openInNewWindow.
 */
package com.zendeno.frontend.snapshots.actions;

import com.welneria.framework.gui.actions.TargetAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.snapshots.SnapshotList;
import com.zendeno.frontend.snapshots.SnapshotMessages;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class OpenInNewWindowAction extends TargetAction<SnapshotList> {

    /**
     * Loaded once for the class and shared by every instance.
     */
    private static final Icon smallIcon = DialogUtil.loadIcon("open_window_16.png");

    public OpenInNewWindowAction(SnapshotList owner) {
        super(owner);

        setActionName(SnapshotMessages.getString("open.in.new.window.action"));
        putValue(Action.SHORT_DESCRIPTION, SnapshotMessages.getString("open.in.new.window.description"));
        putValue(Action.SMALL_ICON, smallIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getTarget().openInNewWindow();
    }

}
