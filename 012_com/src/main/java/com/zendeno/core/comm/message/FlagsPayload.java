/*
 * Write-only payload of three booleans, sent in constructor order (first, second, third) with no
 * request id or opcode in front. Reading is unsupported, and the receiver must read the three
 * values in the same order.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

public class FlagsPayload implements Streamable {
    private boolean first;
    private boolean second;
    private boolean third;

    public FlagsPayload(boolean first, boolean second, boolean third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public void readFrom(DataReader r) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(DataWriter dataWriter) throws IOException {
        dataWriter.writeBoolean(first);
        dataWriter.writeBoolean(second);
        dataWriter.writeBoolean(third);
    }
}
