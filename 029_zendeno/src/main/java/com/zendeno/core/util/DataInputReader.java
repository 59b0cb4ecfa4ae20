/*
 * Adapts a java.io.DataInput to the agent's DataReader interface and passes each primitive read
 * straight through. The only logic is in readPointer, which reads a 4- or 8-byte value depending
 * on the pointer size fixed at construction, and in readString, which defers to ReaderUtil's
 * string decoding.
 */
package com.zendeno.core.util;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ReaderUtil;

import java.io.DataInput;
import java.io.IOException;

/**
 * A <tt>DataReader</tt> wrapper around a <tt>DataInput</tt>.
 *
 * @see DataInput
 * @see DataReader
 */
public class DataInputReader implements DataReader {

    private DataInput input;
    /**
     * Not validated in the constructor; an unsupported size fails only when readPointer is called.
     */
    private int pointerSize;

    public DataInputReader(DataInput input, int pointerSize) {
        this.input = input;
        this.pointerSize = pointerSize;
    }

    public long readPointer() throws IOException {
        // A 4-byte pointer is read as a signed int and widened, so the bytes FF FF FF FF come back
        // as -1, not 4294967295. The writer must have used the same pointer size for later fields
        // to line up.
        if (pointerSize == 4)
            return readInt();
        else if (pointerSize == 8)
            return readLong();
        else
            throw new UnsupportedOperationException("unsupported pointer size " + pointerSize);
    }

    public int getPointerSize() {
        return pointerSize;
    }

    public String readString() throws IOException {
        return ReaderUtil.readString(input);
    }

    public void readFully(byte[] b) throws IOException {
        input.readFully(b);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        input.readFully(b, off, len);
    }

    public int skipBytes(int n) throws IOException {
        return input.skipBytes(n);
    }

    public boolean readBoolean() throws IOException {
        return input.readBoolean();
    }

    public byte readByte() throws IOException {
        return input.readByte();
    }

    public int readUnsignedByte() throws IOException {
        return input.readUnsignedByte();
    }

    public short readShort() throws IOException {
        return input.readShort();
    }

    public int readUnsignedShort() throws IOException {
        return input.readUnsignedShort();
    }

    public char readChar() throws IOException {
        return input.readChar();
    }

    public int readInt() throws IOException {
        return input.readInt();
    }

    public long readLong() throws IOException {
        return input.readLong();
    }

    public float readFloat() throws IOException {
        return input.readFloat();
    }

    public double readDouble() throws IOException {
        return input.readDouble();
    }

    public String readLine() throws IOException {
        return input.readLine();
    }

    public String readUTF() throws IOException {
        return input.readUTF();
    }
}
