/*
 * Reads one frame record from the stream: four ids and then two ints, in that order. It keeps the
 * first three ids and the first int, and reads the fourth id and the second int only to move past
 * them.
 */
package com.zendeno.core.heap.hprof;

import com.zendeno.core.analysis.io.HeapDataReader;

import java.io.IOException;

class FrameRecord {

    long frameId;
    long classId;
    long methodId;
    int lineNumber;

    public FrameRecord(HeapDataReader importStream) throws IOException {
        frameId = importStream.readId();
        classId = importStream.readId();
        methodId = importStream.readId();
        importStream.readId();
        lineNumber = importStream.readInt();
        importStream.readInt();
    }

}
