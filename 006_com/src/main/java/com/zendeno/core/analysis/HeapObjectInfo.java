/*
 * Read-only view of one heap object's kind, class, id, allocation time and sizes, as consumed by
 * ObjectSet.add.
 */
package com.zendeno.core.analysis;

import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapItemType;

public interface HeapObjectInfo {
    HeapItemType getKind();
    HeapClassData getClassInfo();
    long getObjectId();
    int getAllocationTime();
    int getShallowSize();
    long getRetainedSize();
}
