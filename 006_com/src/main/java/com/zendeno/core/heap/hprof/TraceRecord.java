/*
 * Reads one stack trace record: trace serial, thread serial, a frame count and that many frame
 * ids.
 */
package com.zendeno.core.heap.hprof;

import com.zendeno.core.analysis.io.HeapDataReader;

import java.io.IOException;

class TraceRecord {

    int traceSerial;
    int threadSerial;
    long[] frameIds;

    TraceRecord(HeapDataReader importStream) throws IOException {
        traceSerial = importStream.readInt();
        threadSerial = importStream.readInt();
        int frameCount = importStream.readInt();
        // The count is rejected if it is negative or if count times id size exceeds the bytes
        // left. The long cast keeps a product such as 600000000 × 8 from overflowing an int.
        if (frameCount < 0 ||
                (long)frameCount * importStream.getIdSize() > importStream.getEnd() - importStream.getPosition()) {
            throw new IOException("Invalid stack trace record");
        }
        frameIds = new long[frameCount];
        for (int i = 0; i < frameIds.length; i++) {
            frameIds[i] = importStream.readId();
        }
    }

}
