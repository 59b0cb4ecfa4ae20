/*
 * Orders rows of the biggest-objects table, adding a rule for column 2 and leaving every other
 * column to ObjectComparator.
 */
package com.zendeno.frontend.dominator;

import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.heap.ClassModel;
import com.zendeno.frontend.j.c.e.f.g.objects.ObjectComparator;

public class DominatorRowComparator extends ObjectComparator {

    public DominatorRowComparator(BiggestObjectsPage owner) {
        super(owner);
    }

    @Override
    protected int compareByColumn(BaseTreeModel o1, BaseTreeModel o2, int idx) {
        switch (idx) {
            default:
                return super.compareByColumn(o1, o2, idx);
            case 2:
                // The arguments are swapped to sort in descending order. Counts 3 and 5 give
                // compare(5, 3) = 1, so the row with 5 sorts first; non-class models count as 0
                // and therefore sort last.
                return Integer.compare(instanceCount(o2), instanceCount(o1));
        }
    }

    private int instanceCount(BaseTreeModel object) {
        if (object instanceof ClassModel)
            return ((ClassModel) object).getInstanceCount();
        else
            return 0;
    }

}
