/*
 * Adapts a java.io.DataOutput to the agent's AgentDataOutput interface and delegates every write
 * unchanged, except for pointers and strings. Pointer width comes from the size given at
 * construction, and strings go through IndexWriter's encoding.
 */
package com.zendeno.core.util;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.IndexWriter;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A <tt>AgentDataOutput</tt> wrapper around a <tt>DataOutput</tt>.
 *
 * @see DataOutput
 * @see AgentDataOutput
 */
public class DataOutputWriter implements AgentDataOutput {

    private DataOutput output;
    private int pointerSize;

    public DataOutputWriter(DataOutput output, int pointerSize) {
        this.output = output;
        this.pointerSize = pointerSize;
    }

    public void writePointer(long ptr) throws IOException {
        // Size 4 keeps only the low 32 bits, so 0x100000010 is written as 0x10. Any size other
        // than 4 writes 8 bytes without a check. A reader must use the same pointer size to stay
        // aligned with the stream.
        if (pointerSize == 4)
            writeInt((int) ptr);
        else
            writeLong(ptr);
    }

    public void writeString(String string) throws IOException {
        // Encoded by IndexWriter rather than by writeUTF, so the reading side needs the matching
        // decoder.
        IndexWriter.writeString(output, string);
    }

    public int getPointerSize() {
        return pointerSize;
    }

    public void write(int b) throws IOException {
        output.write(b);
    }

    public void write(byte[] b) throws IOException {
        output.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        output.write(b, off, len);
    }

    public void writeBoolean(boolean v) throws IOException {
        output.writeBoolean(v);
    }

    public void writeByte(int v) throws IOException {
        output.writeByte(v);
    }

    public void writeShort(int v) throws IOException {
        output.writeShort(v);
    }

    public void writeChar(int v) throws IOException {
        output.writeChar(v);
    }

    public void writeInt(int v) throws IOException {
        output.writeInt(v);
    }

    public void writeLong(long v) throws IOException {
        output.writeLong(v);
    }

    public void writeFloat(float v) throws IOException {
        output.writeFloat(v);
    }

    public void writeDouble(double v) throws IOException {
        output.writeDouble(v);
    }

    public void writeBytes(String s) throws IOException {
        output.writeBytes(s);
    }

    public void writeChars(String s) throws IOException {
        output.writeChars(s);
    }

    public void writeUTF(String s) throws IOException {
        output.writeUTF(s);
    }
}
