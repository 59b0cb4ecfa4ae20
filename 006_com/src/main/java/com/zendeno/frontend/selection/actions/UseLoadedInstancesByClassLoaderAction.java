package com.zendeno.frontend.selection.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceView;

import java.awt.event.ActionEvent;

public class UseLoadedInstancesByClassLoaderAction extends ToolbarAction
{
    private AbstractReferenceView owner;

    public UseLoadedInstancesByClassLoaderAction(AbstractReferenceView owner)
    {
        this.owner = owner;
        putValue(NAME, "Use Loaded Instances By Selected Class Loader");
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);
    }


    public void actionPerformed(ActionEvent e)
    {
        HeapWalkerView session = owner.getSession();
        // The session lock keeps the cumulated-in step and setting the view for the new set from
        // interleaving with other requests.
        synchronized (session)
        {
            ActionEvent collectionLevelAction = new ActionEvent(this, 0, null);
            // A fresh event with this action as source is handed to the delegate.
            owner.getCumulatedInAction().actionPerformed(collectionLevelAction);

            // The delegate has sent the request for the new set; its result opens in the current view.
            session.setPendingAction(owner.getContext().getView().getCurrentViewModel());
        }
    }
}
