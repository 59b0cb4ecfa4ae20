/*
 * Row comparator that, when column 3 is sorted, orders rows by the model's inherent time and
 * negates the result for descending order; other columns use RowComparator unchanged.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.frontend.i.a.table.RowComparator;

class ReversedSortComparator extends RowComparator {
    final NodeTableModel owner;

    ReversedSortComparator(NodeTableModel owner) {
        super(owner);
        this.owner = owner;
    }

    @Override
    public int compare(Object value1, Object value2) {
        // sort mode 3 compares the model's row values directly
        if (owner.getSortColumn() == 3) {
            int mode = owner.isSortDescending() ? -1 : 1;
            return compareLong(owner.getInherentTime(value1), owner.getInherentTime(value2)) * mode;
        }
        return super.compare(value1, value2);
    }
}
