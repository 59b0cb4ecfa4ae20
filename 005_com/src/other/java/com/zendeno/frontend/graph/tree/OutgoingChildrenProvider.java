/*
 * Children provider for the outgoing-reference tree. It marks the direction as outgoing, enables
 * filters, disables grouping and reports the TREE_OUTGOING view type.
 */
package com.zendeno.frontend.graph.tree;

import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.frontend.heap.walker.references.view.ReferenceViewType;

public class OutgoingChildrenProvider extends ChildrenProvider
{
    public OutgoingChildrenProvider(AbstractReferenceView view)
    {
        super(view);
    }

    public int getArraySize(HeapItem item)
    {
        // Only object arrays report their element count; primitive arrays, instances and classes
        // give 0.
        if (item.getType() == HeapObjectType.OBJECT_ARRAY) {
            return ((ArrayElement)item).getElementCount();
        }

        return 0;
    }

    protected boolean isOutgoing()
    {
        return true;
    }

    protected boolean supportsFilters()
    {
        return true;
    }

    protected boolean supportsGrouping()
    {
        return false;
    }

    public ReferenceViewType getViewType()
    {
        return ReferenceViewType.TREE_OUTGOING;
    }
}
