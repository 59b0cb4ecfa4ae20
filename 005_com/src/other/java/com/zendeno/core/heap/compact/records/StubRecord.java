/*
 * Holds only a reference type and a start offset; applying it to an analysis throws
 * UnsupportedOperationException.
 */
package com.zendeno.core.heap.compact.records;

import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.TelemetryRecord;
import com.zendeno.core.model.ReferenceType;

import java.io.IOException;

public class StubRecord extends TelemetryRecord {

    public StubRecord(ReferenceType type, long offset) {
        this.type = type;
        this.start = offset;
    }

    @Override
    public void apply(HeapAnalysis analysis) throws IOException {
        throw new UnsupportedOperationException();
    }
}
