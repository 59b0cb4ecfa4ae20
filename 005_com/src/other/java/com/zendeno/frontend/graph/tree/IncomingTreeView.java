/*
 * Loads children for the incoming direction only. It counts inbound references per item, with 0
 * for a null item, allows searching paths to GC roots and reports the incoming tree view type.
 */
package com.zendeno.frontend.graph.tree;

import com.zendeno.core.model.HeapItem;
import com.zendeno.frontend.references.view.ReferenceViewType2;

public class IncomingTreeView extends ChildrenProvider
{
    public IncomingTreeView(AbstractReferenceView incomingView)
    {
        super(incomingView);
    }

    @Override
    public int getReferenceCount(HeapItem item)
    {
        return item != null ? item.getInboundCount() : 0;
    }

    @Override
    protected boolean isOutgoingDirection()
    {
        return false;
    }

    @Override
    protected boolean isIncomingDirection()
    {
        return true;
    }

    @Override
    protected boolean supportsPathToRoot()
    {
        return true;
    }

    @Override
    public ReferenceViewType2 getViewType()
    {
        return ReferenceViewType2.TREE_INCOMING;
    }
}
