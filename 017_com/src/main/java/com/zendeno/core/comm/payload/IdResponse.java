/*
 * Carries a single long value read right after the shared header fields. The response is neither
 * composite nor cacheable, and the value stays 0 until readFrom runs.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;

import java.io.IOException;

public class IdResponse extends BaseResponse {
    private long value;

    public long getValue() {
        return value;
    }

    @Override
    public void readFrom(PacketReader reader) throws IOException {
        super.readFrom(reader);
        value = reader.readLong();
    }

    @Override
    public boolean isComposite() {
        return false;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }
}
