/*
 * Holds a type code with an offset and length. These are set by the constructor or read from a
 * packet after the base fields as an int and two longs.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;

import java.io.IOException;

public class RangeReply extends BaseResponse {

    private int type;
    private long offset;
    private long length;

    public RangeReply(int type, long offset, long length) {
        this.type = type;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Used for decoding; all three fields stay zero until readFrom runs.
     */
    public RangeReply() {
    }

    public int getType() {
        return type;
    }

    public long getOffset() {
        return offset;
    }

    public long getLength() {
        return length;
    }

    @Override
    public void readFrom(PacketReader packetReader) throws IOException {
        super.readFrom(packetReader);
        // Read order is type, offset, then length. The sender must write them in that order or the
        // values shift.
        type = packetReader.readInt();
        offset = packetReader.readLong();
        length = packetReader.readLong();
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isComposite() {
        return false;
    }

}
