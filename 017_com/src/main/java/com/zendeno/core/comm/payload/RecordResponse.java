/*
 * Wraps one Record decoded right after the shared header into a Record allocated at construction,
 * so getRecord never returns null. Writing throws UnsupportedOperationException, as in the base
 * class, and the response is neither composite nor cacheable.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.comm.PacketWriter;
import com.zendeno.core.comm.records.Record;

import java.io.IOException;

public class RecordResponse extends BaseResponse {
    private Record record = new Record();

    public Record getRecord() {
        return record;
    }

    @Override
    public boolean isComposite() {
        return false;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public void readFrom(PacketReader reader) throws IOException {
        super.readFrom(reader);
        record.readFrom(reader);
    }

    @Override
    public void writeTo(PacketWriter writer) throws IOException {
        throw new UnsupportedOperationException();
    }
}
