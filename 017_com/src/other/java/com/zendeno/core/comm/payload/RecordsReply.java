/*
 * Reads a detail response followed by an int count and that many stack frame records; the reply is
 * cacheable and composite.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.data.StackFrameRecord;
import com.zendeno.core.comm.PacketReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecordsReply extends AbstractDetailResponse {
    /**
     * Stays null until readFrom reads a positive count.
     */
    private List<StackFrameRecord> records;

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public boolean isComposite() {
        return true;
    }

    @Override
    public void readFrom(PacketReader packetReader) throws IOException {
        super.readFrom(packetReader);
        int recordCount;
        // With a count of zero or less, no record is read and getRecords returns null rather than
        // an empty list.
        if((recordCount = packetReader.readInt()) > 0) {
            records = new ArrayList<StackFrameRecord>(recordCount);
            for(int i = 0; i < recordCount; i++) {
                StackFrameRecord stackFrameRecord = new StackFrameRecord();
                stackFrameRecord.readFrom(packetReader);
                records.add(stackFrameRecord);
            }
        }
    }

    public List<StackFrameRecord> getRecords() {
        return records;
    }
}
