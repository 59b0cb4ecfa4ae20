/*
 * Toolbar action for the allocations view. When bound to a context for a non-external snapshot, it
 * remembers the context's allocation view type. It applies that type once, after the base action
 * has shown the page, and then clears it. For an external snapshot it asks for a notice page
 * instead of the usual page.
 */
package com.zendeno.frontend.k.c.b.views;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.walker.ViewContext;
import com.zendeno.frontend.allocation.view.AllocationViewType;
import com.zendeno.frontend.heapwalker.view.ProfileView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class AllocationsViewAction extends ViewAction
{
    private static final Icon icon = DialogUtil.loadIcon("heap_allocations_16.png");

    /**
     * Null when no view type is waiting to be applied.
     */
    private AllocationViewType pendingViewType;

    public AllocationsViewAction(ProfileView panel)
    {
        super(panel, "allocations");
        setActionName(HeapWalkerMessages.getString("allocations.view.action"));
        putValue(Action.SHORT_DESCRIPTION, HeapWalkerMessages.getString("allocations.view.description"));
        putValue(Action.SMALL_ICON, icon);
    }
    
    @Override
    public void bindContext(ViewContext context)
    {
        super.bindContext(context);
        if (!isExternalSnapshot()) {
            pendingViewType = context.getAllocationViewType();
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        // Runs the base action before applying the view type, the reverse of the order used by
        // ReferencesViewAction.
        super.actionPerformed(evt);
        if (pendingViewType != null) {
            getPanel().getAllocationView().setViewType(pendingViewType);
            pendingViewType = null;
        }
    }

    protected String getCommandName()
    {
        if (isExternalSnapshot()) {
            // With the name allocations, the command becomes allocationsexternalSnapshotNotice.
            return getName() + "externalSnapshotNotice";
        }
        else {
            return super.getCommandName();
        }
    }

    private boolean isExternalSnapshot()
    {
        return ((FrontendContext) getPanel().getHeapWalker().getContext()).getSnapshotInfo().isExternal();
    }

}
