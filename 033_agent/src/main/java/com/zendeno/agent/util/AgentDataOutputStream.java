/*
 * Passes written bytes to the agent under a data handle set from outside. Until setDataHandle
 * supplies a positive handle, every write is dropped.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.Agent;

import java.io.IOException;
import java.io.OutputStream;

public class AgentDataOutputStream extends OutputStream {
    private byte[] buffer = new byte[1];
    private long dataHandle;

    public void write(int b) throws IOException {
        // Single bytes reuse one shared one-byte buffer, which OutputStream.write(byte[]) passes
        // on to the three-argument write.
        buffer[0] = ((byte)b);
        write(buffer);
    }

    public void write(byte[] buf, int off, int len) throws IOException {
        if (dataHandle > 0) {
            Agent.writeData(dataHandle, buf, off, len);
        }
    }

    public void setDataHandle(long dataHandle) {
        this.dataHandle = dataHandle;
    }
}
