/*
 * Sends a class-objects request for those selected heap items that the snapshot's id-to-name map
 * identifies as class types. The request goes to the owning view together with a class-objects
 * result node. Selected items of any other type are dropped before the request is built.
 */
package com.zendeno.frontend.heapwalker.references.actions;

import com.zendeno.core.primitives.LongKeyedMap;
import com.zendeno.core.comm.heap.requests.ClassObjectsRequest;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.description.ClassObjectsNode;
import com.zendeno.frontend.description.ReferenceChainDescription;
import com.zendeno.frontend.references.ObjectNodeFactory;
import com.zendeno.frontend.references.ReferenceMenu;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SelectedClassObjectsAction extends SelectedItemsAction
{
    public SelectedClassObjectsAction(ReferenceMenu context)
    {
        super(context);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Collection<HeapItemDump> items = getSelectedItems();
        // A missing or empty selection returns early, before the reference menu is disposed.
        if (items == null || items.size() == 0)
        {
            return;
        }

        super.actionPerformed(e);

        LongKeyedMap idNameMap = getOwner().getHost().getSession().getSnapshot().getIdNameMap();
        List<Long> ids = new ArrayList<Long>();
        for (HeapItemDump heapItemDump : items)
        {
            HeapItemDump item = heapItemDump;
            // Each item checks itself against the snapshot map. For example, if three items are
            // selected and one of them is a class type, the request carries a single id.
            if (item.isClassType(idNameMap))
            {
                ids.add(item.getId());
            }
        }

        ClassObjectsRequest requestCommand;
        requestCommand = new ClassObjectsRequest(0, ids, false, true);
        getOwner().onUse(requestCommand, createResult());
    }

    @Override
    protected ReferenceChainDescription createSelection(List<ObjectNodeFactory> ids)
    {
        return new ClassObjectsNode(ids, getSelectedState(), getContext().getFilter());
    }

    @Override
    protected String getTitle()
    {
        return "Selected java.lang.Class Objects";
    }
}
