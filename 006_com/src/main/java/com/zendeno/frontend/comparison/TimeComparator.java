package com.zendeno.frontend.comparison;

import java.util.Comparator;

/**
 * Orders snapshots by the modification time of their files, oldest first.
 */
final class TimeComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        long time1 = ((SnapshotFile) o1).getLastModified();
        long time2 = ((SnapshotFile) o2).getLastModified();
        return time1 < time2 ? -1 : (time1 == time2 ? 0 : 1);
    }
}
