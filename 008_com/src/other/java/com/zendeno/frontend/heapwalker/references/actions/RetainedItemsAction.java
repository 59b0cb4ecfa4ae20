/*
 * Asks for the objects retained by the selected heap items within the current set. It passes the
 * request and a retained-items result node to the owning view.
 */
package com.zendeno.frontend.heapwalker.references.actions;

import com.zendeno.core.comm.heap.requests.RetainedItemsRequest;
import com.zendeno.frontend.description.ReferenceChainDescription;
import com.zendeno.frontend.description.RetainedItemsNode;
import com.zendeno.frontend.references.ObjectNodeFactory;
import com.zendeno.frontend.references.ReferenceMenu;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;

public class RetainedItemsAction extends SelectedItemsAction
{
    public RetainedItemsAction(ReferenceMenu context)
    {
        super(context);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Collection<Long> ids = getSelectedIds();
        // A missing or empty selection returns before super.actionPerformed, so the reference
        // menu's onDispose is not called and no request is sent.
        if (ids == null || ids.size() == 0)
        {
            return;
        }
        super.actionPerformed(e);

        RetainedItemsRequest requestCommand;
        requestCommand = new RetainedItemsRequest
                (getSelectedState().getCurrentSet().getSetNumber(), ids);
        getOwner().onUse(requestCommand, createResult());
    }

    @Override
    protected ReferenceChainDescription createSelection(List<ObjectNodeFactory> ids)
    {
        return new RetainedItemsNode(ids, getSelectedState(), getContext().getFilter());
    }

    @Override
    protected String getTitle()
    {
        return "Retained items";
    }
}
