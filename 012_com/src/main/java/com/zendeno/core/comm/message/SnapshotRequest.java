/*
 * Write-only request with opcode 5 that sends a collection of ids, a flag and an exclusive switch,
 * with each id marked by a byte.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;

import java.io.IOException;
import java.util.Collection;

public class SnapshotRequest extends Request {
    private static final int OPCODE = 5;

    private Collection<Long> ids;
    private boolean flag;
    private boolean exclusive;

    public SnapshotRequest(int id, Collection<Long> ids, boolean flag, boolean exclusive) {
        super(id);
        this.ids = ids;
        this.flag = flag;
        this.exclusive = exclusive;

        // Rejects flag and exclusive both being true. The fields are assigned first, but the
        // exception means no object is returned.
        if (flag && exclusive) {
            throw new IllegalArgumentException("classDescs can only be used in inclusive mode");
        }
    }

    public void readFrom(DataReader r) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(DataWriter dataWriter) throws IOException {
        super.writeTo(dataWriter);

        dataWriter.writeByte(OPCODE);

        dataWriter.writeBoolean(flag);
        dataWriter.writeBoolean(exclusive);

        // ids must be non-null here, unlike the null-tolerant lists elsewhere in this package.
        // Each id follows a byte 1 and a byte 0 ends the list, so ids [7] write 1, 7, 0.
        for (Long id : ids) {
            dataWriter.writeByte(1);
            dataWriter.writePointer(id);
        }

        dataWriter.writeByte(0);
    }
}
