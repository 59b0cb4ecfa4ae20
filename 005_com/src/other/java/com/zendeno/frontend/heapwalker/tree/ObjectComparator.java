/*
 * Orders object tree nodes by the heap item in the owner view's sort column: column 0 by
 * description text, column 1 by size with the larger first, and any other column as equal. The
 * owner's ascending flag flips the sign of that result.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.zendeno.core.model.HeapItem;

import java.util.Comparator;

public class ObjectComparator implements Comparator {

    private ObjectSetTreeView owner;

    public ObjectComparator(ObjectSetTreeView owner) {
        this.owner = owner;
    }

    public final int compareNodes(ObjectTreeNode node1, ObjectTreeNode node2) {
        HeapItem item1 = node1.getItem();
        HeapItem item2 = node2.getItem();
        return (owner.isSortAscending() ? -1 : 1) * compareByColumn(item1, item2, owner.getSortedColumn());
    }

    protected int compareByColumn(HeapItem item1, HeapItem item2, int column) {
        long l2;
        long l1;
        switch (column) {
            case 0:
                return item1.getDescription().compareTo(item2.getDescription());
            case 1:
                // larger sizes come first
                l1 = item1.getSize();
                l2 = item2.getSize();
                // Example: sizes 10 and 20 give 1 here, and with ascending set compareNodes turns
                // that into -1, so the item of size 10 comes first.
                return (l1 > l2 ? -1 : l1 < l2 ? 1 : 0);
            default:
                return 0;
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareNodes((ObjectTreeNode)o1, (ObjectTreeNode)o2);
    }
}
