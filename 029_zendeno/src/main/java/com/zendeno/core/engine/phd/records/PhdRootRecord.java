/*
 * A GC root built in memory from a reference type and an object id; the snapshot creates these
 * while loading, so reading one from the dump is not supported.
 */
package com.zendeno.core.engine.phd.records;

import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.HeapItemRef;
import com.zendeno.core.heap2.ReferenceType;

import java.io.IOException;

public class PhdRootRecord extends HeapItemRef {
    public PhdRootRecord(ReferenceType type, long id) {
        this.type = type;
        this.id = id;
    }
    @Override
    public void readRoot(AbstractHeapAnalysis analysis) throws IOException {
        throw new UnsupportedOperationException();
    }
}
