/*
 * Holds only a reference kind and an offset; calling process throws UnsupportedOperationException,
 * so these records carry position data and are never processed themselves.
 */
package com.zendeno.core.analysis.heapdump2.record;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapRecord;
import com.zendeno.core.model.ReferenceKind;

import java.io.IOException;

public class PlaceholderRecord extends HeapRecord {

    public PlaceholderRecord(ReferenceKind type, long offset) {
        this.type = type;
        this.offset = offset;
    }

    @Override
    public void process(HeapAnalysis snapshot) throws IOException {
        throw new UnsupportedOperationException();
    }

}
