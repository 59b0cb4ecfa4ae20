/*
 * Selector action on the snapshot list that calls the list's openInNewWindow. Its localized name,
 * tooltip and static icon are applied at construction.
 */
package com.zendeno.frontend.comparison.action;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.selector.action.SelectorAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.SnapshotList;

import java.awt.event.ActionEvent;

public class OpenInNewWindowAction extends SelectorAction<SnapshotList> {

    private static final ActionIcon icon = DialogUtil.getIcon("open_new_window.svg");

    public OpenInNewWindowAction(SnapshotList selector) {
        super(selector);
        setActionName(SnapshotMessages.getString("open.in.new.window.action"));
        putValue(SHORT_DESCRIPTION, SnapshotMessages.getString("open.in.new.window.description"));
        icon.applyTo(this);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Which snapshots open, and how, is decided entirely by the selector's openInNewWindow.
        getSelector().openInNewWindow();
    }

}
