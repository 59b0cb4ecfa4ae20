package com.zendeno.core.analysis;

import com.zendeno.core.data.ClassData;
import com.zendeno.core.model.HeapItemType;

/**
 * Read-only view of one heap object as used by ObjectSet aggregation.
 */
public interface HeapObjectInfo {
    HeapItemType getKind();
    ClassData getClassInfo();
    long getObjectId();
    int getAllocationTime();
    int getShallowSize();
    long getRetainedSize();
}
