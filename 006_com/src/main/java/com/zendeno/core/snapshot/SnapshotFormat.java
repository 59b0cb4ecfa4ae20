/*
 * Sets up the object reader with CacheSnapshot, FieldSnapshot and DefaultItemReader, and reads
 * each record type tag as a two-byte short.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.analysis.AbstractObjectReader;
import com.zendeno.core.analysis.common.DefaultItemReader;
import com.zendeno.core.analysis.io.HeapDataReader;

import java.io.IOException;

public class SnapshotFormat extends AbstractObjectReader {

    public SnapshotFormat() {
        super(new CacheSnapshot(), new FieldSnapshot(), new DefaultItemReader());
    }

    @Override
    protected short readTypeByte(HeapDataReader input) throws IOException {
        return input.readShort();
    }    

}
