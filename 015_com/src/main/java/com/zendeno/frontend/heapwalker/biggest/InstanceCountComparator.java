/*
 * Sorts column 2 by instance count, largest first, because the arguments are swapped in the
 * compare call; every other column is left to the inherited comparator. Entries that are not class
 * groups count as 0, so they sort after any group that has instances.
 */
package com.zendeno.frontend.heapwalker.biggest;

import com.zendeno.core.heap.ClassGroupEntry;
import com.zendeno.core.heap.HeapEntry;
import com.zendeno.frontend.views.heapwalker.trees.references.base.ReferenceComparator;

public class InstanceCountComparator extends ReferenceComparator {
    public InstanceCountComparator(BiggestObjectsPanel panel) {
        super(panel);
    }

    @Override
    protected int compareByColumn(HeapEntry o1, HeapEntry o2, int columnIndex) {
        switch (columnIndex) {
            case 2:
                return Integer.compare(instanceCount(o2), instanceCount(o1));
            default:
                return super.compareByColumn(o1, o2, columnIndex);
        }
    }

    private int instanceCount(HeapEntry object) {
        if (object instanceof ClassGroupEntry) {
            return ((ClassGroupEntry) object).getInstanceCount();
        }
        return 0;
    }
}
