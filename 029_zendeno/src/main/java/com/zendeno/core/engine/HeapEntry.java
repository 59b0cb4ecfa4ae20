package com.zendeno.core.engine;

import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.HeapItemType;

/**
 * Read-only view of one heap object, used for statistics and sort keys.
 */
public interface HeapEntry {

    HeapItemType getType();

    ClassRecord getClassDesc();

    long getIndex();

    default long getId() {
        return getIndex();
    }

    int getPointerCount();

    int getSlotCount();

    boolean isWeak();

    long getSize();

    /**
     * Whether the object counts in the class statistics: the flag that the stored record keeps
     * as its data flag.
     */
    default boolean isCounted() {
        return isWeak();
    }

}
