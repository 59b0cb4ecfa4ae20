/*
 * Orders dominator tree items, handling sort type 2 by object count and passing every other sort
 * type to the superclass.
 */
package com.zendeno.frontend.biggestobjects.grouping;

import com.zendeno.core.events.HeapDataSource;
import com.zendeno.core.events.HeapItem;
import com.zendeno.frontend.views.heapwalker.objects.references.treeview.ObjectTreeComparator;

public class DominatorTreeComparator extends ObjectTreeComparator
{
    public DominatorTreeComparator( HeapViewPresenter objectSet )
    {
        super( objectSet );
    }

    @Override
    protected int compareBy( HeapItem item1, HeapItem item2, int sortType )
    {
        switch ( sortType )
        {
        case 2:
            // The arguments are swapped to sort in descending order: counts 5 and 3 put the item
            // with 5 first. Items that are not HeapDataSource count as 0, so they come after any
            // group with a positive count.
            return Integer.compare( getObjectCount( item2 ), getObjectCount( item1 ) );
        default:
            return super.compareBy( item1, item2, sortType );
        }
    }

    private int getObjectCount( HeapItem item )
    {
        if ( item instanceof HeapDataSource )
            return ((HeapDataSource) item).getOffset();
        else
            return 0;
    }
}
