/*
 * Extends the optional-detail response with a trailing long duration, read after the detail block,
 * and marks the result as composite and cacheable.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;

import java.io.IOException;

public class DetailedResponse extends AbstractDetailResponse {
    private long duration;

    public long getDuration() {
        return duration;
    }

    @Override
    public void readFrom(PacketReader reader) throws IOException {
        // The duration follows the detail on the wire, so super.readFrom must run first to leave
        // the reader at the right position.
        super.readFrom(reader);
        duration = reader.readLong();
    }

    @Override
    public boolean isComposite() {
        return true;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }
}
