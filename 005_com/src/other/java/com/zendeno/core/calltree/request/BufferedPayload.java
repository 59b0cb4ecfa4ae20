/*
 * Writes a subclass's body with a length prefix. The body is first written into a byte array
 * through a cursor that shares the outer cursor's context. The outer cursor then gets the byte
 * count as an int, followed by the bytes, so the receiver knows how large the body is before it
 * reads it.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.agent.io.StreamDataCursor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class BufferedPayload implements ObjectReadable {
    protected abstract void writeBody(DataCursor h1) throws IOException;

    @Override
    public void readFrom(AgentEvent event, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(DataCursor h1, int version) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final StreamDataCursor cursor = new StreamDataCursor(baos);
        // Copies the context so that writeBody encodes the same way it would on the outer cursor.
        cursor.setContext(h1.getContext());

        writeBody(cursor);

        final byte[] bytes = baos.toByteArray();
        // The int length comes before the bytes; for a 20-byte body the output is the int 20 and
        // then those 20 bytes.
        h1.writeInt(bytes.length);
        h1.write(bytes);
    }
}
