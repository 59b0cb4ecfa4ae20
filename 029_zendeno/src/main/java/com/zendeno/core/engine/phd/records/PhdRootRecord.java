package com.zendeno.core.engine.phd.records;

import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.RootRecord;
import com.zendeno.core.heap2.ReferenceType;

import java.io.IOException;

/**
 * Synthetic root for a given id; it has no file record to resolve.
 */
public class PhdRootRecord extends RootRecord {
    public PhdRootRecord(ReferenceType type, long id) {
        this.type = type;
        this.id = id;
    }
    @Override
    public void resolve(AbstractHeapAnalysis analysis) throws IOException {
        throw new UnsupportedOperationException();
    }
}
