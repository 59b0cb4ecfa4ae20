/*
 * Base for readers of heap dump bytes: subclasses supply reads at absolute positions, and the
 * DataInput-style methods here read at the shared position and advance it by the value's width.
 * openHeap maps a whole file. openRange opens a start-to-end range with a buffered reader, which
 * is little-endian for heap ids when openForHeapReading is set. Pointer and heap-id reads need
 * setSizes first, since both sizes start at 0 and any size other than 4 or 8 throws
 * IllegalArgumentException.
 */
package com.zendeno.core.heapfile;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentInput;
import com.zendeno.core.analysis.HeapAnalysis;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

public abstract class DataReader implements AgentDataInput
{
    /**
     * Number of readable bytes, set by each subclass constructor.
     */
    protected long length;
    private int pointerSize;
    protected int heapIdSize;
    /**
     * Next byte offset for the sequential reads; no method here checks it against length.
     */
    protected long position = 0;
    private final File file;
    private final HeapAnalysis heap;

    public static DataReader openHeap(File heapFile, HeapAnalysis heap) throws IOException
    {
        return new MappedHeapReader(heapFile, heap);
    }

    public static DataReader openRange(File heapFile, long rangeStart, long rangeEnd, boolean openForHeapReading, HeapAnalysis heap) throws IOException
    {
        if (openForHeapReading) return new LittleEndianHeapReader(heapFile, rangeStart, rangeEnd, heap);
        else return new BufferedHeapReader(heapFile, rangeStart, rangeEnd, heap);
    }

    abstract public int intAt(long pos);

    abstract public long longAt(long pos);

    abstract protected short shortAt(long pos);

    abstract protected char charAt(long pos);

    abstract protected double doubleAt(long pos);

    protected abstract float floatAt(long pos);

    abstract public byte byteAt(long l);

    abstract public void readBytesAt(long pos, byte[] b);

    abstract public void readBytesAt(long pos, byte[] b, int off, int len);

    protected DataReader(File heapFile, HeapAnalysis heap)
    {
        file = heapFile;
        this.heap = heap;
    }

    public long getPosition()
    {
        return position;
    }

    public void setPosition(long aPosition)
    {
        position = aPosition;
    }

    @Override
    public char readChar()
    {
        char c = charAt(position);
        position += 2;
        return c;
    }

    @Override
    public double readDouble()
    {
        double d = doubleAt(position);
        position += 8;
        return d;
    }

    @Override
    public float readFloat()
    {
        float f = floatAt(position);
        position += 4;
        return f;
    }

    @Override
    public int readInt()
    {
        int i = intAt(position);
        position += 4;
        return i;
    }

    @Override
    public long readLong()
    {
        long l = longAt(position);
        position += 8;
        return l;
    }

    @Override
    public short readShort()
    {
        short s = shortAt(position);
        position += 2;
        return s;
    }

    @Override
    public byte readByte()
    {
        return byteAt(position++);
    }

    @Override
    public void readFully(byte[] b)
    {
        readBytesAt(position, b);
        position += b.length;
    }

    @Override
    public void readFully(byte[] b, int off, int len)
    {
        readBytesAt(position, b, off, len);
        position += len;
    }

    public File getFile()
    {
        return file;
    }

    /**
     * Reads a pointer at an absolute position without moving position.
     */
    public long pointerAt(long pos)
    {
        if (pointerSize == 4) return (long) intAt(pos);
        else if (pointerSize == 8) return (long) longAt(pos);
        throw new IllegalArgumentException("unknown pointer size " + pointerSize);
    }

    @Override
    public long readPointer() throws IOException
    {
        if (pointerSize == 4) return readInt();
        else if (pointerSize == 8) return readLong();
        throw new IllegalArgumentException("unknown pointer size " + pointerSize);
    }

    public long readHeapId() throws IOException
    {
        if (heapIdSize == 4) return readInt();
        if (heapIdSize == 8) return readLong();
        throw new IllegalArgumentException("unknown heap id size " + heapIdSize);
    }

    @Override
    public long readPointerOfSize(int size)
    {
        if (size == 4) return (long) readInt();
        else if (size == 8) return (long) readLong();
        throw new IllegalArgumentException("unknown pointer size " + size);
    }

    /**
     * Guesses from size alone: anything shorter than Integer.MAX_VALUE bytes is taken to use
     * 4-byte pointers.
     */
    public int guessPointerSizeForSelf()
    {
        if (length < Integer.MAX_VALUE) return 4;
        return 8;
    }

    public static int guessPointerSize(File file) {
        if (file.length() < Integer.MAX_VALUE) return 4;
        return 8;
    }

    @Override
    public int getPointerSize()
    {
        return pointerSize;
    }

    public int getHeapIdSize()
    {
        return heapIdSize;
    }

    @Override
    public String readString() throws IOException
    {
        return AgentInput.readString(this);
    }

    public long getLength()
    {
        return length;
    }

    public void setSizes(int pointerSize, int heapIdSize)
    {
        this.pointerSize = pointerSize;
        this.heapIdSize = heapIdSize;
    }

    public boolean isTrueAt(long pos)
    {
        // Only a byte of exactly 1 counts as true; 2 or -1 are false.
        return byteAt(pos) == 1;
    }

    @Override
    public boolean readBoolean()
    {
        return readByte() == 1;
    }

    @Override
    public int skipBytes(int n) throws IOException
    {
        // Always reports all n bytes as skipped, even past the end.
        position += n;
        return n;
    }

    public void skip(long count) throws IOException
    {
        position += count;
    }

    @Override
    public int readUnsignedByte() throws IOException
    {
        final byte b = readByte();
        // Maps the signed byte back into 0..255, e.g. -1 becomes 255.
        if (b < 0) return 256 + b;
        return b;
    }

    @Override
    public int readUnsignedShort() throws IOException
    {
        // Combines two bytes high first, whatever byte order the subclass uses for wider values.
        final int b1 = readUnsignedByte();
        final int b2 = readUnsignedByte();
        return (b1 << 8) + b2;
    }

    public long readUnsignedInt() throws IOException
    {
        final int i = readInt();
        // Adds 2^32 to negative values, e.g. -1 becomes 4,294,967,295.
        if (i < 0) return 4294967296L + i;
        return i;
    }

    @Override
    public String readLine() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String readUTF() throws IOException
    {
        // Standard modified UTF-8 decoding through this reader's readUnsignedShort and readFully,
        // so position moves past the length prefix and the string bytes.
        return DataInputStream.readUTF(this);
    }

    public void close()
    {
    }

    public boolean isBuffered() {
        return true;
    }

    public HeapAnalysis getHeap() {
        return heap;
    }
}
