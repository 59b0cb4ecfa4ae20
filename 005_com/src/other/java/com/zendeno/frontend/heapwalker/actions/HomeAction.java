/*
 * Toolbar action with home icons and localized texts that adds an overview edit to its
 * HeapWalkerUndoManager when triggered. It starts disabled and does nothing until something
 * enables it.
 */
package com.zendeno.frontend.heapwalker.actions;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.selection.HeapWalkerUndoManager;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class HomeAction extends ToolbarAction {
    private static final Icon SMALL_ICON = CommonIcons.loadCommonIcon("home_16.png"); //$NON-NLS-1$
    private static final Icon LARGE_ICON = CommonIcons.loadCommonIcon("home_24.png"); //$NON-NLS-1$

    private HeapWalkerUndoManager owner;

    public HomeAction(HeapWalkerUndoManager owner) {
        this.owner = owner;

        setActionName(HeapWalkerMessages.getString("heap.walker.home.action")); //$NON-NLS-1$
        putValue(SHORT_DESCRIPTION, HeapWalkerMessages.getString("heap.walker.home.description")); //$NON-NLS-1$
        putValue(Action.SMALL_ICON, SMALL_ICON);
        // The 24 pixel icon is stored under the plain key "largeIcon", beside the 16 pixel icon
        // under Action.SMALL_ICON.
        putValue("largeIcon", LARGE_ICON); //$NON-NLS-1$
        setToolbarText(HeapWalkerMessages.getString("heap.walker.home.toolbar")); //$NON-NLS-1$

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Each trigger adds a new edit through the owner, so repeated clicks add repeated edits.
        owner.addOverviewEdit();
    }

}
