package com.zendeno.frontend.selection.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceView;

import java.awt.event.ActionEvent;

public class UseCollectionItemsAction extends ToolbarAction
{
    private AbstractReferenceView owner;

    public UseCollectionItemsAction(AbstractReferenceView owner)
    {
        this.owner = owner;
        putValue(NAME, "Use Items in Selected Collection");
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);
    }


    public void actionPerformed(ActionEvent e)
    {
        HeapWalkerView session = owner.getSession();
        // Locking the session keeps the cumulated-out step and setting the view for the new set
        // together as one unit.
        synchronized (session)
        {
            ActionEvent collectionLevelAction = new ActionEvent(this, 0, null);
            // The event is built here rather than passed through, so the delegate sees this action
            // as source.
            owner.getCumulatedOutAction().actionPerformed(collectionLevelAction);

            // The delegate has sent the request for the new set; its result opens in the current view.
            session.setPendingAction(owner.getContext().getView().getCurrentViewModel());
        }
    }
}
