/*
 * Configures a view action with the unconnected-items message texts for name and tooltip and a
 * recycle icon, and reports itself disabled at creation.
 */
package com.zendeno.frontend.graph.action;

import com.welneria.framework.gui.ActionIcon;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.framework.view.action.ViewAction;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

public class RemoveUnconnectedItemsAction extends ViewAction {
    /**
     * Loaded once when the class loads and applied to every instance in the constructor.
     */
    private static final ActionIcon recycleIcon = Dialogs.loadActionIcon("recycle.svg");

    public RemoveUnconnectedItemsAction() {
        putValue(NAME, HeapWalkerMessages.getString("remove.unconnected.items.action"));
        recycleIcon.applyTo(this);
        putValue(SHORT_DESCRIPTION, HeapWalkerMessages.getString("remove.unconnected.items.description"));
    }

    /**
     * Reports false for the action's initial enabled state.
     */
    @Override
    public boolean isEnabledInitially() {
        return false;
    }
}
