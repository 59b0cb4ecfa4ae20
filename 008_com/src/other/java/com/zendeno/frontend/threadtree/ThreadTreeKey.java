/*
 * A node filter key that also tells trees apart by the selected ThreadInfo, so two keys match only
 * when the inherited comparison succeeds and both hold the very same ThreadInfo object.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.data.ThreadInfo;
import com.zendeno.frontend.views.profiling.calltree.filter.NodeFilter;

public class ThreadTreeKey extends NodeFilter {
    private ThreadInfo threadInfo;

    public ThreadTreeKey(AggregationLevel aggregation, ThreadInfo threadInfo) {
        super(aggregation);
        this.threadInfo = threadInfo;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) return false;

        ThreadTreeKey key = (ThreadTreeKey) obj;
        // This compares by reference, so two equal but separate ThreadInfo instances give unequal
        // keys.
        return threadInfo == key.threadInfo;
    }

    @Override
    public int hashCode() {
        // threadInfo must be non-null, or hashing throws NullPointerException.
        return 31 * super.hashCode() + threadInfo.hashCode();
    }
}
