/*
 * Content element that only records a heap object source and a byte offset. Resolving it always
 * throws UnsupportedOperationException.
 */
package com.zendeno.core.heap.reader.records;

import com.zendeno.core.analysis.AbstractHeapAnalysis;
import com.zendeno.core.heap.ContentElement;
import com.zendeno.core.events.HeapObjectSource;

import java.io.IOException;

public class DeferredRecord extends ContentElement {
    public DeferredRecord(HeapObjectSource source, long offset) {
        this.source = source;
        this.offset = offset;
    }

    @Override
    public void resolve(AbstractHeapAnalysis data) throws IOException {
        throw new UnsupportedOperationException();
    }
}
