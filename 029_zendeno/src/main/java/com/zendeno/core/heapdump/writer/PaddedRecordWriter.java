package com.zendeno.core.heapdump.writer;

import com.zendeno.core.heap2.HeapItem;

import java.io.IOException;

/**
 * Pads the id file so that entry i always belongs to index startIndex + i, even when some indices
 * were never written.
 */
public class PaddedRecordWriter extends ObjectArrayRecordWriter {

    PaddedRecordWriter(OffsetRecordFile file) throws IOException {
        super(file);
    }

    @Override
    protected void writeRef(int index, HeapItem item) throws IOException {
        // fill the id file with zeros for indices that were not written
        int missing = index - file.startIndex - (int) (idBuffer.getPosition() / file.idSize);
        for (int i = 0; i < missing; i++) {
            idStream.writeEntry(0L);
        }
        super.writeRef(index, item);
    }
}
