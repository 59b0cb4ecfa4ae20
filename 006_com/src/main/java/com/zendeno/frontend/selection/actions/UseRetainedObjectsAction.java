package com.zendeno.frontend.selection.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceView;

import java.awt.event.ActionEvent;

public class UseRetainedObjectsAction extends ToolbarAction
{
    private AbstractReferenceView owner;

    public UseRetainedObjectsAction(AbstractReferenceView owner)
    {
        this.owner = owner;
        putValue(NAME, "Use Retained Objects");
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);
    }


    public void actionPerformed(ActionEvent e)
    {
        // The class-index step and setting the view for the new set run under the session lock so they stay in
        // order.
        synchronized (owner.getSession())
        {
            ActionEvent incomingAction = new ActionEvent(this, 0, null);
            owner.getClassIndexAction().actionPerformed(incomingAction);

            // The class-index action has sent the request for the new set; its result opens in the current view.
            owner.getSession().setPendingAction(owner.getContext().getView().getCurrentViewModel());
        }
    }
}
