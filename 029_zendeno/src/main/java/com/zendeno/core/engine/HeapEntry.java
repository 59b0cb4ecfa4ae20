package com.zendeno.core.engine;

import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.HeapItemType;

/**
 * Read-only view of one heap object, used for statistics and sort keys.
 */
public interface HeapEntry {

    HeapItemType getType();

    ClassRecord getObject();

    int getAllocationTime();

    long getShallowSize();

    long getRetainedSize();

    int getReferrerCount();

    boolean isReachable();

    long getSize();

    /**
     * Whether the object counts in the class statistics: only reachable objects do.
     */
    default boolean isCounted() {
        return isReachable();
    }

}
