/*
 * Orders IntPair objects by their first value, largest first, by subtracting a's first value from
 * b's. Arguments that are not IntPair throw ClassCastException.
 */
package com.zendeno.core.model;

import java.util.Comparator;

public class DescendingPairComparator implements Comparator {
    public int compareFirst(IntPair a, IntPair b) {
        return b.getFirst() - a.getFirst();
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareFirst((IntPair) o1, (IntPair) o2);
    }
}
