/*
 * Toolbar action with snapshot icons and localized texts that asks its DescriptionContext to take
 * a heap snapshot. It starts disabled and does nothing until something enables it.
 */
package com.zendeno.frontend.heapwalker.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class SnapshotAction extends ToolbarAction {
    /**
     * Public, unlike the large icon, so code outside this class can use the same 16 pixel snapshot
     * icon.
     */
    public static final Icon SMALL_ICON = Dialogs.loadIcon("snapshot_16.png"); //$NON-NLS-1$
    private static final Icon LARGE_ICON = Dialogs.loadIcon("snapshot_24.png"); //$NON-NLS-1$

    private DescriptionContext owner;

    public SnapshotAction(DescriptionContext owner) {
        this.owner = owner;

        setActionName(HeapWalkerMessages.getString("take.heap.snapshot.action")); //$NON-NLS-1$
        putValue(SHORT_DESCRIPTION, HeapWalkerMessages.getString("take.heap.snapshot.description")); //$NON-NLS-1$
        putValue(Action.SMALL_ICON, SMALL_ICON);
        putValue("largeIcon", LARGE_ICON); //$NON-NLS-1$
        setToolbarText(HeapWalkerMessages.getString("take.heap.snapshot.toolbar")); //$NON-NLS-1$

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The action only delegates; how the snapshot is taken is left to the owner.
        owner.takeSnapshot();
    }

}
