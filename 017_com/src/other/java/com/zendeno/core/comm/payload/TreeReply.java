/*
 * Reads an optional time range tree after the base fields. A marker byte of 1 means a tree
 * follows, and isExtended decides whether it is read as an ExtendedTimeRange or a plain TimeRange.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.data.ExtendedTimeRange;
import com.zendeno.core.data.TimeRange;
import com.zendeno.core.comm.PacketReader;

import java.io.IOException;

public class TreeReply extends BaseResponse {
    private TimeRange tree;

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isComposite() {
        return false;
    }

    public TimeRange getTree() {
        return tree;
    }

    @Override
    public void readFrom(PacketReader packetReader) throws IOException {
        super.readFrom(packetReader);
        // Any byte other than 1 leaves tree null.
        if(packetReader.readByte() == 1) {
            if(isExtended()) {
                tree = new ExtendedTimeRange();
            } else {
                tree = new TimeRange();
            }
            tree.readFrom(packetReader);
        }
    }

    /**
     * Returns false here, so readFrom builds a plain TimeRange. Overriding it to return true makes
     * readFrom build an ExtendedTimeRange, which must match what the sender wrote.
     */
    protected boolean isExtended() {
        return false;
    }
}
