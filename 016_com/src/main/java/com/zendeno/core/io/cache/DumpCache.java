package com.zendeno.core.io.cache;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a heap dump at any position through a window of cached bytes, so the records of one object
 * are read without a file access per value. Values are big-endian; ids are idSize bytes wide and
 * pointers pointerSize bytes, 4 or 8.
 */
public class DumpCache implements DataInput, Closeable {
    private static final int WINDOW_SIZE = 1 << 16;

    private final RandomAccessFile file;
    private final int idSize;
    private final int pointerSize;
    private final byte[] window = new byte[WINDOW_SIZE];
    private long windowStart;
    private int windowLength;
    private long position;

    public DumpCache(File file, int idSize, int pointerSize) throws IOException {
        this.file = new RandomAccessFile(file, "r");
        this.idSize = idSize;
        this.pointerSize = pointerSize;
    }

    public int getIdSize() {
        return idSize;
    }

    public int getPointerSize() {
        return pointerSize;
    }

    public long getPosition() {
        return position;
    }

    public void seek(long position) {
        this.position = position;
    }

    /**
     * Reads an id of the dump's id size; a 4-byte id is sign-extended.
     */
    public long readId() throws IOException {
        if (idSize == 4) {
            return readInt();
        } else if (idSize == 8) {
            return readLong();
        }
        throw new IllegalArgumentException("unknown id size " + idSize);
    }

    public long readUnsignedInt() throws IOException {
        return readInt() & 0xffffffffL;
    }

    public void skip(long count) {
        position += count;
    }

    public void skipLong(long count) {
        skip(count);
    }

    @Override
    public int skipBytes(int n) {
        position += n;
        return n;
    }

    private int next() throws IOException {
        if (position < windowStart || position >= windowStart + windowLength) {
            fill();
        }
        return window[(int) (position++ - windowStart)] & 0xff;
    }

    private void fill() throws IOException {
        file.seek(position);
        int read = file.read(window, 0, WINDOW_SIZE);
        if (read <= 0) {
            throw new EOFException("position " + position + " is past the end of the dump");
        }
        windowStart = position;
        windowLength = read;
    }

    @Override
    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            b[off + i] = (byte) next();
        }
    }

    @Override
    public boolean readBoolean() throws IOException {
        return next() != 0;
    }

    @Override
    public byte readByte() throws IOException {
        return (byte) next();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return next();
    }

    @Override
    public short readShort() throws IOException {
        return (short) readUnsignedShort();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        return (next() << 8) | next();
    }

    @Override
    public char readChar() throws IOException {
        return (char) readUnsignedShort();
    }

    @Override
    public int readInt() throws IOException {
        return (next() << 24) | (next() << 16) | (next() << 8) | next();
    }

    @Override
    public long readLong() throws IOException {
        return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
    }

    @Override
    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public String readLine() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String readUTF() throws IOException {
        return DataInputStream.readUTF(this);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
