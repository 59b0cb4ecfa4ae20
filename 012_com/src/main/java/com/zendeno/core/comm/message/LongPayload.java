/*
 * Write-only payload holding a single long, sent through writePointer with nothing before or after
 * it. Reading throws UnsupportedOperationException.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

public class LongPayload implements Streamable {
    private long value;

    public LongPayload(long value) {
        this.value = value;
    }

    public void readFrom(DataReader r) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(DataWriter dataWriter) throws IOException {
        dataWriter.writePointer(value);
    }
}
