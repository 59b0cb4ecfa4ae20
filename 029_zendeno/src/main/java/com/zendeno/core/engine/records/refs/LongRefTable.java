package com.zendeno.core.engine.records.refs;

import com.zendeno.core.heapdump.writer.RecordFile;
import com.zendeno.core.heapdump.writer.refs.RefTable;
import com.zendeno.core.storage.buffer.AbstractBuffer;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Reference table with 8-byte entries, for values that do not fit an {@link IntRefTable}.
 */
public class LongRefTable extends RefTable {

    /**
     * @param capacity the number of items the table serves; the entries live in the record files
     */
    public LongRefTable(int capacity) {
        super(false);
    }

    @Override
    public int getSize() {
        return 8;
    }

    @Override
    public void writeEntry(DataOutput out, int index, long offset, boolean flag) throws IOException {
        out.writeLong(offset);
    }

    @Override
    public boolean read(AbstractBuffer input) {
        input.readLong();
        return false;
    }

    @Override
    public RecordFile.RefRange lookupRange(AbstractBuffer input, int index, long position) {
        return new RecordFile.RefRange(input.getLongAt(position), false);
    }
}
