/*
 * Orders InstanceNodes by the controller's current sort column, name or size, and flips the sign
 * when the sort is reversed.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.zendeno.core.heap.HeapObject;

import java.util.Comparator;

public class NodeComparator implements Comparator {
    private ObjectSetController controller;

    public NodeComparator(ObjectSetController controller) {
        this.controller = controller;
    }

    public final int compareNodes(InstanceNode node1, InstanceNode node2) {
        HeapObject object1 = node1.getObject();
        HeapObject object2 = node2.getObject();
        // Example on the size column with sizes 10 and 20: Long.compare(20, 10) is 1, so 20 comes
        // first; reversed, the result is -1 and 10 comes first.
        return (controller.isSortReversed() ? -1 : 1) * compareByColumn(object1, object2, controller.getSortColumn());
    }

    protected int compareByColumn(HeapObject object1, HeapObject object2, int column) {
        int result;
        switch (column) {
            case 0: // name
                result = object1.getName().compareTo(object2.getName());
                break;
            case 1: // size, largest first
                long size1 = object1.getSize();
                long size2 = object2.getSize();
                result = Long.compare(size2, size1);
                break;
            // Any column other than 0 or 1 compares as equal.
            default:
                result = 0;
                break;
        }
        return result;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Both arguments must be InstanceNodes; anything else throws ClassCastException.
        return compareNodes((InstanceNode)o1, (InstanceNode)o2);
    }
}
