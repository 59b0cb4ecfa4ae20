package com.zendeno.core.index;

import com.zendeno.core.model.HeapItem;

import java.io.IOException;

public class GapFillingRecordWriter extends RecordWriterBase {

    GapFillingRecordWriter(OffsetRecordIndex index) throws IOException {
        super(index);
    }

    /**
     * Before writing an id, it writes zero ids for every index in the block that got no record, so
     * each id sits at its index's position.
     */
    @Override
    protected void writeId(int id, HeapItem item) throws IOException {

        // pad the id file with zeros for indices that got no record
        int gap = (int) (id - index.firstIndex - (tmpStream.getCount() / index.entrySize));
        
        for (int i = 0; i < gap; i++) {
            idStream.writeValue(0L);
        }

        super.writeId(id, item);
    }
}
