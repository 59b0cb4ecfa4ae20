/*
 * Orders ObjectNodes by the panel's current sort column and direction, comparing the HeapItemDump
 * each node wraps.
 */
package com.zendeno.frontend.tree.objects;

import com.zendeno.core.model.HeapItemDump;

import java.util.Comparator;

public class NodeComparator implements Comparator
{
    private ObjectTreePanel view;
    
    public NodeComparator(ObjectTreePanel view)
    {
        this.view = view;
    }

    public final int compareNodes(ObjectNode node1, ObjectNode node2)
    {
        HeapItemDump item1 = node1.getObject();
        HeapItemDump item2 = node2.getObject();
        
        // Example: for retained offsets 10 and 5, compareLong gives -1, so 10 comes first; when
        // the view is descending, the factor -1 turns this into 1 and 5 comes first.
        return (view.isDescending() ? -1 : 1) * compareByKey(item1, item2, view.getSortColumn());
    }

    protected int compareByKey(HeapItemDump item1, HeapItemDump item2, int key)
    {
        // Column 0 uses String order of names and column 1 uses the retained offset; any other
        // column makes all nodes compare equal.
        switch(key)
        {
            case 0: return item1.getName().compareTo(item2.getName());
            case 1: return compareLong(item1.getRetainedOffset(), item2.getRetainedOffset());
        }
        return 0;
    }

    @Override
    public boolean equals(Object other)
    {
        // Equal only to this same comparator instance.
        return other == this;
    }

    protected int compareLong(long values1, long values2)
    {
        // Returns -1 when the first value is larger, so larger values sort first before the
        // direction factor is applied.
        if (values1 > values2)
        {
            return -1;
        }
        if (values1 < values2)
        {
            return 1;
        }
        return 0;
    }

    protected int compareInt(int values1, int values2)
    {
        if (values1 > values2)
        {
            return -1;
        }
        if (values1 < values2)
        {
            return 1;
        }
        return 0;
    }

    @Override
    public int compare(Object o1, Object o2)
    {
        return compareNodes((ObjectNode) o1, (ObjectNode) o2);
    }

}
