/*
 * Orders diff nodes by base percentage, largest first.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.frontend.view.diff.DiffTreeNode;

import java.util.Comparator;

final class PercentageComparator implements Comparator {
    public int comparePercentages(DiffTreeNode o1, DiffTreeNode o2) {
        // o2 minus o1 sorts the higher percentage earlier, e.g. 40 before 10; two equal infinities
        // give NaN, which falls through to 0.
        float percentage1 = o2.getBaseValue().getPercentage() - o1.getBaseValue().getPercentage();
        if (percentage1 > 0) return 1;
        if (percentage1 < 0) return -1;
        return 0;
    }

    @Override
    public int compare(Object a, Object b) {
        return comparePercentages((DiffTreeNode) a, (DiffTreeNode) b);
    }
}
