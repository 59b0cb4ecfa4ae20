/*
 * Orders reference tree nodes by their heap object's display name or retained size, reading the
 * sort column and the direction from the owning view on every comparison.
 */
package com.zendeno.frontend.heapwalker.menus;

import com.zendeno.core.heap.HeapObject;

import java.util.Comparator;

public class ReferenceNodeComparator implements Comparator {
    private AbstractReferenceView controller;

    public ReferenceNodeComparator(AbstractReferenceView controller) {
        this.controller = controller;
    }

    public final int compareNodes(ReferenceNode node1, ReferenceNode node2) {
        HeapObject object1 = node1.getObject();
        HeapObject object2 = node2.getObject();

        // Descending multiplies by -1, so a name result of -3 becomes 3 and the pair swaps.
        return (controller.isSortDescending() ? -1 : 1) * compareBySortKey(object1, object2,
                                                                            controller.getSortColumn());
    }

    protected int compareBySortKey(HeapObject object1, HeapObject object2, int sortColumn) {
        switch (sortColumn) {
            case 0: {
                return object1.getDisplayName().compareTo(object2.getDisplayName());
            }

            case 1: {
                long sizeValue1 = object1.getRetainedSize();
                // The arguments are reversed, so larger retained sizes come first before any sign
                // flip: sizes 40 and 100 give 1, which puts 100 ahead.
                return Long.compare(object2.getRetainedSize(), sizeValue1);
            }

            default: {
                return 0;
            }
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        // An element that is not a ReferenceNode fails here with ClassCastException.
        return compareNodes((ReferenceNode) o1, (ReferenceNode) o2);
    }
}
