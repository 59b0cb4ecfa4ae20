/*
 * Orders snapshots by file name with String.compareTo, so the order is case-sensitive: "B.hprof"
 * comes before "a.hprof".
 */
package com.zendeno.frontend.comparison;

import java.util.Comparator;

final class SnapshotNameComparator implements Comparator {
    public int compareByName(SnapshotFile snapshot1, SnapshotFile snapshot2) {
        return snapshot1.getFile().getName().compareTo(snapshot2.getFile().getName());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByName((SnapshotFile) o1, (SnapshotFile) o2);
    }
}
