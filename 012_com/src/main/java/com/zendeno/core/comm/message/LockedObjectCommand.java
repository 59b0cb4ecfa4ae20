/*
 * Write-only request with opcode 7 for one object id plus two flags. The layout is the request id,
 * the opcode byte, the object id via writePointer, then first and second as booleans.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;

import java.io.IOException;

public class LockedObjectCommand extends Request {
    private static final int OPCODE = 7;

    private Long objectId;
    private boolean first;
    private boolean second;

    public LockedObjectCommand(int id, Long objectId, boolean first, boolean second) {
        super(id);

        this.objectId = objectId;
        this.first = first;
        this.second = second;
    }

    public void readFrom(DataReader r) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(DataWriter dataWriter) throws IOException {
        super.writeTo(dataWriter);

        // The opcode byte right after the id tells this request apart from the other
        // opcode-carrying requests in this package.
        dataWriter.writeByte(OPCODE);

        dataWriter.writePointer(objectId);

        dataWriter.writeBoolean(first);

        dataWriter.writeBoolean(second);
    }
}
