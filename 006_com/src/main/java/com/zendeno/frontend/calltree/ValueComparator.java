package com.zendeno.frontend.calltree;

import com.zendeno.frontend.view.diff.DiffTreeNode;

import java.util.Comparator;

/**
 * Orders comparison tree entries by their value difference, largest first.
 */
final class ValueComparator implements Comparator {
    public int compareValues(DiffTreeNode o1, DiffTreeNode o2) {
        long delta = o2.getBaseValue().getDelta() - o1.getBaseValue().getDelta();
        if (delta > 0) return 1;
        if (delta < 0) return -1;
        return 0;
    }

    @Override
    public int compare(Object a, Object b) {
        return compareValues((DiffTreeNode) a, (DiffTreeNode) b);
    }
}
