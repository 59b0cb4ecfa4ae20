/*
 * Toolbar action with selection icons and localized texts that shows the owner's selection steps
 * panel when triggered. It is created disabled and does nothing until something enables it.
 */
package com.zendeno.frontend.heapwalker.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class SelectionStepsAction extends ToolbarAction {
    private static final Icon SMALL_ICON = Dialogs.loadIcon("heap_selection_16.png"); //$NON-NLS-1$
    private static final Icon LARGE_ICON = Dialogs.loadIcon("heap_selection_24.png"); //$NON-NLS-1$

    private DescriptionContext owner;

    public SelectionStepsAction(DescriptionContext owner) {
        this.owner = owner;

        setActionName(HeapWalkerMessages.getString("show.selection.steps.action")); //$NON-NLS-1$
        putValue(SHORT_DESCRIPTION, HeapWalkerMessages.getString("show.selection.steps.description")); //$NON-NLS-1$
        putValue(Action.SMALL_ICON, SMALL_ICON);
        putValue("largeIcon", LARGE_ICON); //$NON-NLS-1$
        setToolbarText(HeapWalkerMessages.getString("show.selection.steps.toolbar")); //$NON-NLS-1$

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The panel is fetched from the DescriptionContext on every trigger rather than cached, so
        // whatever panel the owner holds at that moment is shown.
        owner.getSelectionStepsPanel().show();
    }

}
