package com.zendeno.core.comm.messages.allocation;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

/**
 * Lets the class filter entries, which write themselves to a CommandWriter, go out on the native
 * agent's data output; ids take the output's own id size.
 */
class AgentCommandWriter implements CommandWriter {

    private final AgentDataOutput out;

    AgentCommandWriter(AgentDataOutput out) {
        this.out = out;
    }

    @Override
    public void writeId(long id) throws IOException {
        out.writeId(id);
    }

    @Override
    public void writeLongId(long id) throws IOException {
        out.writeLong(id);
    }

    @Override
    public void writeLongValue(long value) throws IOException {
        out.writeLong(value);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        out.writeBoolean(v);
    }

    @Override
    public void writeByte(int v) throws IOException {
        out.writeByte(v);
    }

    @Override
    public void writeShort(int v) throws IOException {
        out.writeShort(v);
    }

    @Override
    public void writeChar(int v) throws IOException {
        out.writeChar(v);
    }

    @Override
    public void writeInt(int v) throws IOException {
        out.writeInt(v);
    }

    @Override
    public void writeLong(long v) throws IOException {
        out.writeLong(v);
    }

    @Override
    public void writeFloat(float v) throws IOException {
        out.writeFloat(v);
    }

    @Override
    public void writeDouble(double v) throws IOException {
        out.writeDouble(v);
    }

    @Override
    public void writeBytes(String s) throws IOException {
        out.writeBytes(s);
    }

    @Override
    public void writeChars(String s) throws IOException {
        out.writeChars(s);
    }

    @Override
    public void writeUTF(String s) throws IOException {
        out.writeUTF(s);
    }
}
