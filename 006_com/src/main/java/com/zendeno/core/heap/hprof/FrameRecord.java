package com.zendeno.core.heap.hprof;

import com.zendeno.core.heap.io.HeapStream;

import java.io.IOException;

class FrameRecord {

    long frameId;
    long classId;
    long methodId;
    int lineNumber;

    /**
     * Reads four IDs and two ints in record order. The fourth ID and the last int are discarded.
     */
    public FrameRecord(HeapStream importStream) throws IOException {
        frameId = importStream.readId();
        classId = importStream.readId();
        methodId = importStream.readId();
        importStream.readId();
        lineNumber = importStream.readInt();
        importStream.readInt();
    }

}
