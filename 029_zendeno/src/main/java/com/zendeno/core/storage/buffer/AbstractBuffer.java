/*
 * Implements DataReader's sequential reads on top of absolute, offset-based getters that
 * subclasses supply. Each read fetches at the current position, then advances it by the value's
 * width: 1 for a byte, 2 for char and short, 4 for int and float, 8 for long and double. Callers
 * move the cursor with setPosition, skipBytes or advance. Pointer and id widths start at 0 and
 * must be set with setSizes before readPointer or readId, which accept only 4 or 8. The open
 * factories choose the concrete reader.
 */
package com.zendeno.core.storage.buffer;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ReaderUtil;
import com.zendeno.core.engine.AbstractHeapAnalysis;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

public abstract class AbstractBuffer implements DataReader, AutoCloseable {

    private int pointerSize;
    protected int idSize;
    private final File file;
    /**
     * Size of the readable region, set by subclasses.
     */
    protected long length;
    protected long position = 0;
    private final AbstractHeapAnalysis context;

    /**
     * Always a StreamingBuffer over the given file, without a byte window.
     */
    public static AbstractBuffer open(File file, AbstractHeapAnalysis snapshot) throws IOException {
        return new StreamingBuffer(file, snapshot);
    }

    /**
     * Reads the start-to-end window either memory-mapped (mmap true) or through the block-cached
     * BufferedFileBuffer.
     */
    public static AbstractBuffer open(File file, long start, long end, boolean mmap, AbstractHeapAnalysis snapshot) throws IOException {
        if(mmap) {
            return new MappedBuffer(file, start, end, snapshot);
        } else {
            return new BufferedFileBuffer(file, start, end, snapshot);
        }
    }

    public abstract int getIntAt(long offset);

    public abstract long getLongAt(long offset);

    protected abstract short getShortAt(long offset);

    protected abstract char getCharAt(long offset);

    protected abstract double getDoubleAt(long offset);

    protected abstract float getFloatAt(long offset);

    public abstract byte getByteAt(long offset);

    public abstract void getBytesAt(long offset, byte[] bytes);

    public abstract void getBytesAt(long offset, byte[] bytes, int start, int length);

    public abstract boolean isNearEnd();

    protected AbstractBuffer(File file, AbstractHeapAnalysis snapshot) {
        this.file = file;
        context = snapshot;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long pos) {
        position = pos;
    }

    @Override
    public char readChar() {
        char value = getCharAt(position);
        position += 2;
        return value;
    }

    @Override
    public double readDouble() {
        double value = getDoubleAt(position);
        position += 8;
        return value;
    }

    @Override
    public float readFloat() {
        float value = getFloatAt(position);
        position += 4;
        return value;
    }

    @Override
    public int readInt() {
        int value = getIntAt(position);
        position += 4;
        return value;
    }

    public int peekInt() {
        int value = getIntAt(position);
        position -= 4;
        return value;
    }

    @Override
    public long readLong() {
        long value = getLongAt(position);
        position += 8;
        return value;
    }

    @Override
    public short readShort() {
        short value = getShortAt(position);
        position += 2;
        return value;
    }

    @Override
    public byte readByte() {
        return getByteAt(position++);
    }

    @Override
    public void readFully(byte[] bytes) {
        getBytesAt(position, bytes);
        position += bytes.length;
    }

    @Override
    public void readFully(byte[] bytes, int start, int length) {
        getBytesAt(position, bytes, start, length);
        position += length;
    }

    public File getFile() {
        return file;
    }

    /**
     * Example: after setSizes(8, 8) a pointer is read as a long and the position moves by 8. Any
     * other size, including the initial 0, throws IllegalArgumentException.
     */
    @Override
    public long readPointer() throws IOException {
        if(pointerSize == 4) {
            return readInt();
        } else if(pointerSize == 8) {
            return readLong();
        }
        throw new IllegalArgumentException("unknown pointer size " + pointerSize);
    }

    public long readId() throws IOException {
        if(idSize == 4) {
            return readInt();
        } else if(idSize == 8) {
            return readLong();
        }
        throw new IllegalArgumentException("unknown heap id size " + idSize);
    }

    @Override
    public int getPointerSize() {
        return pointerSize;
    }

    public int getIdSize() {
        return idSize;
    }

    @Override
    public String readString() throws IOException {
        return ReaderUtil.readString(this);
    }

    public long getLength() {
        return length;
    }

    public void setSizes(int pSize, int iSize) {
        pointerSize = pSize;
        idSize = iSize;
    }

    /**
     * Absolute read that leaves position unchanged; as in readBoolean, only the byte value 1
     * counts as true.
     */
    public boolean isTrueAt(long pos) {
        return getByteAt(pos) == 1;
    }

    @Override
    public boolean readBoolean() {
        return readByte() == 1;
    }

    /**
     * Only moves the cursor without reading, so it always reports n bytes skipped.
     */
    @Override
    public int skipBytes(int n) throws IOException {
        position += n;
        return n;
    }

    public void advance(long n) throws IOException {
        position += n;
    }

    /**
     * Example: byte 0xFF is -1 as a Java byte and becomes 0x100 + (-1) = 255.
     */
    @Override
    public int readUnsignedByte() throws IOException {
        byte b = readByte();
        if(b < 0) {
            return (0x100 + b);
        } else {
            return b;
        }
    }

    @Override
    public int readUnsignedShort() throws IOException {
        // Big-endian: bytes 0x01 then 0x02 give (1 << 8) + 2 = 258. Java evaluates the left
        // operand first, which keeps this byte order.
        return (readUnsignedByte() << 8) + readUnsignedByte();
    }

    /**
     * Example: an int of -1 becomes 0x100000000 - 1 = 4,294,967,295.
     */
    public long readUnsignedInt() throws IOException {
        int i = readInt();
        if(i < 0) {
            return 0x100000000L + i;
        } else {
            return i;
        }
    }

    @Override
    public String readLine() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String readUTF() throws IOException {
        // DataInputStream.readUTF reads a two-byte length and then the modified UTF-8 bytes
        // through this reader, so position advances by 2 plus that length.
        return DataInputStream.readUTF(this);
    }

    /**
     * Nothing to release here; subclasses that hold a file override this.
     */
    @Override
    public void close() {
    }

    public AbstractHeapAnalysis getContext() {
        return context;
    }

}
