/*
 * Reads a detail response followed by an int count and that many stack frame records, and exposes
 * them as a list; the reply is cacheable and composite.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.data.StackFrameRecord;
import com.zendeno.core.comm.PacketReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SamplesReply extends AbstractDetailResponse {

    private List<StackFrameRecord> samples;

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public boolean isComposite() {
        return true;
    }

    public List<StackFrameRecord> getSamples() {
        return samples;
    }

    @Override
    public void readFrom(PacketReader packetReader) throws IOException {
        super.readFrom(packetReader);
        int sampleCount;
        // A count of zero or less reads nothing more and leaves samples null, so callers of
        // getSamples must handle null rather than an empty list.
        if((sampleCount = packetReader.readInt()) > 0) {
            samples = new ArrayList<StackFrameRecord>(sampleCount);
            for(int i = 0; i < sampleCount; ++i) {
                StackFrameRecord stackFrameRecord = new StackFrameRecord();
                stackFrameRecord.readFrom(packetReader);
                samples.add(stackFrameRecord);
            }
        }
    }
}
