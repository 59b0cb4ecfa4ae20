/*
 * Forwards a click to the references view's attributes view, then switches the profile view to the
 * heap walker's objects view. Both steps run while holding the profile view's monitor, so code
 * that locks the same object cannot run between them.
 */
package com.zendeno.frontend.graphactions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.references.view.AbstractReferencesView;

import java.awt.event.ActionEvent;

public class UseCollectionItemsAction extends ToolbarAction
{
    private AbstractReferencesView context;

    public UseCollectionItemsAction(AbstractReferencesView context)
    {
        this.context = context;

        setName4(HeapWalkerMessages.getString("use.items.in.collection.action"));
        putValue(SMALL_ICON, Resources.EMPTY_ICON);
    }

    @Override
    protected boolean isEnabledRequired()
    {
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        DescriptionContext profileView = this.context.getProfileView();
        synchronized(profileView) {
            // A new event sourced from this action, with id 0 and no command, replaces the
            // original event for the target.
            ActionEvent event = new ActionEvent(this, 0, null);
            context.getAttributesView().actionPerformed(event);
            // The switch happens after the forwarded action returns and before the lock is
            // released.
            profileView.update(context.getSession().getHeapWalker().getObjectsView());
        }
    }
}
