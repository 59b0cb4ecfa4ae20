package com.zendeno.core.data2.records;

import com.zendeno.core.data.HeapItemDump;

import java.io.IOException;

/**
 * Told of each reference met while an object of the heap dump is read.
 */
public interface ItemVisitor {

    /**
     * @param referrer the object being read
     * @param referent the id of the referenced object, 0 for null
     * @param weak whether the reference is weak
     */
    void visitItem(HeapItemDump referrer, long referent, boolean weak) throws IOException;
}
