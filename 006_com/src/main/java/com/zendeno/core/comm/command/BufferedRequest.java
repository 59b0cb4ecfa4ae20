package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;
import com.zendeno.agent.serial.SerialWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes the payload into a buffer first so that it can be sent prefixed with its length.
 */
public abstract class BufferedRequest implements Message {

    /**
     * Subclasses write their fields here without a length.
     */
    protected abstract void writePayload(DataWriter writer) throws IOException;

    @Override
    public void read(DataReader reader, int messageLength) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataWriter writer, int messageLength) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The buffer writer takes the outer stream's version (the version parameter) so the
        // payload is encoded the same way.
        SerialWriter dw = new SerialWriter(os, messageLength);
        writePayload(dw);
        byte[] data = os.toByteArray();
        // The byte length prefix lets the reader skip or bound the payload.
        writer.writeInt(data.length);
        writer.write(data);
    }
}
