/*
 * Contract for a holder of loaded comparisons: load at an index, close all, refresh, and report
 * readiness and count, plus two mode constants.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.snapshot.SnapshotException;

public interface ComparisonOperations {
    int MODE_NONE = 0;
    int MODE_ACTIVE = 1;
    void refresh();
    void loadComparison(int index, SnapshotData f) throws SnapshotException;
    void closeComparisons() throws SnapshotException;
    boolean isReady();
    int getCount();
}
