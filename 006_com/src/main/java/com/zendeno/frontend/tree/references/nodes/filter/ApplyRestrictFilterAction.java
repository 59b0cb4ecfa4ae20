/*
 * Same flow as the code snippet action, but the delegate is the owner's getSortKey action. Under
 * the heap walker view's lock it fires that action with a new event, then stores the current view
 * model as the pending action.
 */
package com.zendeno.frontend.tree.references.nodes.filter;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.heapwalker.references3.OutgoingReferencesView;

import java.awt.event.ActionEvent;

public class ApplyRestrictFilterAction extends ToolbarAction
{
    private OutgoingReferencesView owner;

    public ApplyRestrictFilterAction(OutgoingReferencesView owner)
    {
        this.owner = owner;
        putValue(NAME, "Apply Filter by Restricting the Selected Value");
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        synchronized(owner.getHeapWalkerView())
        {
        	ActionEvent actionEvent = new ActionEvent(this, 0, null);
            owner.getSortKey().actionPerformed(actionEvent);
            // Both calls run under one lock, so other code synchronizing on the same view sees
            // them together.
            owner.getHeapWalkerView().setPendingAction(owner.getReferenceView().getView().getCurrentViewModel());
        }
    }
}
