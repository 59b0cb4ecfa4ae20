/*
 * Write-only payload of five values with no request id in front: the id via writePointer, count as
 * an int, the two flags, then limit as an int. The receiver reads them by position, so the order
 * of these writes is the message format.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

public class ProbeRequest implements Streamable {
    private Long id;
    private int count;
    private boolean first;
    private boolean second;
    private int limit;

    public ProbeRequest(Long id, int count, boolean first, boolean second, int limit) {
        this.id = id;
        this.count = count;
        this.first = first;
        this.second = second;
        this.limit = limit;
    }

    public void readFrom(DataReader r) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(DataWriter dataWriter) throws IOException {
        dataWriter.writePointer(id);

        dataWriter.writeInt(count);

        dataWriter.writeBoolean(first);

        dataWriter.writeBoolean(second);

        dataWriter.writeInt(limit);
    }
}
