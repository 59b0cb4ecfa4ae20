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
        // The class-index step and the selection query run under the session lock so they stay in
        // order.
        synchronized (owner.getSession())
        {
            ActionEvent incomingAction = new ActionEvent(this, 0, null);
            owner.getClassIndexAction().actionPerformed(incomingAction);

            // The selection query is read after the class-index action has updated the model.
            owner.getSession().requestSetByQuery(owner.getContext().getModel().getSelectionQuery());
        }
    }
}
