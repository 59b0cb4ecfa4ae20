/*
 * Write-only message that sends a session id, then the dump request's kind code as an int, then
 * its class id. read throws UnsupportedOperationException.
 */
package com.zendeno.core.comm.c.request;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;
import com.zendeno.core.model.HeapItemDump;

import java.io.IOException;

public class ItemRequestMessage implements Message {
    private HeapItemDump request;
    private long sessionId;

    public ItemRequestMessage(HeapItemDump request, long sessionId) {
        this.request = request;
        this.sessionId = sessionId;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataWriter out, int version) throws IOException {
        // request must not be null, since write calls methods on it twice.
        out.writeLongValue(sessionId);
        out.writeInt(request.getKind().getCode());
        out.writeLongValue(request.getClassId());
    }
}
