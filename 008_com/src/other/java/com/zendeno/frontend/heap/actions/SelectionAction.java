/*
 * Base for actions that need a selection: when the heap walker's base set is selected, the view
 * key becomes the name prefix plus selectionNotice, for example referencesselectionNotice.
 */
package com.zendeno.frontend.heap.actions;

import com.zendeno.frontend.heapwalker.selection.ProfileViewPanel;

public abstract class SelectionAction extends HeapAction {
    protected SelectionAction(ProfileViewPanel heap, String actionName) {
        super(heap, actionName);
    }

    @Override
    protected String getViewKey() {
        if (getHeap().getHeapWalker().isBaseSetSelected()) {
            return getNamePrefix() + "selectionNotice";
        }
        return super.getViewKey();
    }
}
