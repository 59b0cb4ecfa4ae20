/*
 * Adapts a java.io.DataInput into the DataReader interface. Every primitive read is delegated
 * unchanged, and the only added behavior is reading object ids at a width fixed when the reader is
 * constructed. Reading is paired with VersionedDataOutput, which must have been given the same id
 * size for ids to round-trip.
 */
package com.zendeno.core.util;

import com.zendeno.agent.serial.DataReader;

import java.io.DataInput;
import java.io.IOException;

public class VersionedDataInput implements DataReader {

    private DataInput input;
    private int idSize;

    public VersionedDataInput(DataInput input, int idSize) {
        this.input = input;
        this.idSize = idSize;
    }

    @Override
    public long readId() throws IOException {
        // An id size of 4 reads a four-byte int, which is sign-extended to long, so the bytes FF
        // FF FF FF become -1L. Any other size reads eight bytes.
        return (idSize == 4) ? readInt() : readLong();
    }

    @Override
    public long readId(int size) throws IOException {
        // Applies the same 4-versus-8 rule as readId(), but uses the caller's size instead of the
        // configured one.
        return (size == 4) ? readInt() : readLong();
    }

    @Override
    public int getIdSize() {
        return idSize;
    }

    @Override
    public void readFully(byte[] ba) throws IOException {
        input.readFully(ba);
    }

    @Override
    public void readFully(byte[] ba, int off, int len) throws IOException {
        input.readFully(ba, off, len);
    }

    /**
     * Returns the count the underlying input actually skipped, which may be less than n.
     */
    @Override
    public int skipBytes(int n) throws IOException {
        return input.skipBytes(n);
    }

    @Override
    public boolean readBoolean() throws IOException {
        return input.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
        return input.readByte();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return input.readUnsignedByte();
    }

    @Override
    public short readShort() throws IOException {
        return input.readShort();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        return input.readUnsignedShort();
    }

    @Override
    public char readChar() throws IOException {
        return input.readChar();
    }

    @Override
    public int readInt() throws IOException {
        return input.readInt();
    }

    @Override
    public long readLong() throws IOException {
        return input.readLong();
    }

    @Override
    public float readFloat() throws IOException {
        return input.readFloat();
    }

    @Override
    public double readDouble() throws IOException {
        return input.readDouble();
    }

    @Override
    public String readLine() throws IOException {
        return input.readLine();
    }

    @Override
    public String readUTF() throws IOException {
        return input.readUTF();
    }
}
