/*
 * Incoming reference list: each element's count is its referrer count, loading is requested
 * asynchronously rather than synchronously, and the view filter is the incoming tree.
 */
package com.zendeno.frontend.references.nodes;

import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.heapwalker.references.ReferenceView;

public class IncomingReferenceList extends AbstractReferenceList
{
    public IncomingReferenceList(ReferenceModel model)
    {
        super(model);
    }
    
    public int countReferences(HeapItemDump element)
    {
        return element.getReferrerCount();
    }

    protected boolean isSyncRequested()
    {
        return false;
    }

    protected boolean isAsyncRequested()
    {
        return true;
    }
    
    public ReferenceView getFilter()
    {
        return ReferenceView.TREE_INCOMING;
    }
}
