/*
 * Tree model for incoming references whose children are ordered by how many objects each group
 * references, largest first.
 */
package com.zendeno.frontend.heapwalker.dominator;

import com.zendeno.core.heap.merged.references.ReferenceGroup;

import java.util.function.ToLongFunction;

public class IncomingSortKeys extends ReferenceTreeModel
{
    public IncomingSortKeys(ReferencesView model)
    {
        super(model);
    }

    @Override
    public ToLongFunction<ReferenceGroup> sortKey()
    {
        // populateChildren sorts by this key in reverse, so groups with higher referenced counts
        // come first.
        return ReferenceGroup::getReferencedCount;
    }
}
