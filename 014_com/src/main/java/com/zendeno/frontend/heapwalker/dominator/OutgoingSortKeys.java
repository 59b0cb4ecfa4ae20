/*
 * Tree model for outgoing references whose children are ordered by holder count, largest first.
 */
package com.zendeno.frontend.heapwalker.dominator;

import com.zendeno.core.heap.merged.references.ReferenceGroup;

import java.util.function.ToLongFunction;

public class OutgoingSortKeys extends ReferenceTreeModel
{
    public OutgoingSortKeys(MergedOutgoingReferences model)
    {
        super(model);
    }

    @Override
    public ToLongFunction<ReferenceGroup> sortKey()
    {
        // Sorted in reverse by populateChildren, so groups with the most holders are listed first.
        return ReferenceGroup::getHolderCount;
    }
}
