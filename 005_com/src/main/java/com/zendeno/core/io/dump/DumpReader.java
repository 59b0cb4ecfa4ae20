/*
 * Reads typed values from a heap dump file, either at an absolute offset or sequentially from a
 * shared cursor. Subclasses supply the offset-based primitives (readIntAt, readByteAt, readBytesAt
 * and so on). This base class builds the sequential DataInput-style methods on top of them: each
 * reads at position and then advances it by the value's width. The open factories choose the
 * subclass: a memory-mapped reader for a whole file, or a paged file reader for an offset range,
 * big-endian unless littleEndian is set. Pointer and heap-id reads depend on widths that setSizes
 * must set first.
 */
package com.zendeno.core.io.dump;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.ReaderUtil;
import com.zendeno.core.engine.HeapAnalysis;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * DumpReader provides data-type-specific read access on top of basic in-memory or paged access
 *
 * <p>{@link #readIntAt(long)} etc provide random access, {@link #readInt()} etc provide a sequential streaming access.
 */
public abstract class DumpReader implements AgentEvent, AutoCloseable
{

    /**
     * Width in bytes used by readPointer; it stays 0 until setSizes runs, and readPointer throws
     * for anything other than 4 or 8.
     */
    private int pointerSize;

    /**
     * Width in bytes of heap object ids read by readHeapId; it is protected so the little-endian
     * subclass can choose its decoding by width.
     */
    protected int idSize;
    private final File file;

    /**
     * Size of the readable region, filled in by each subclass constructor; the base class only
     * reports it through getLength.
     */
    protected long length;
    /**
     * Sequential cursor shared by every read*, skip and advance method; the random-access *At
     * methods neither use it nor move it.
     */
    protected long position = 0;

    private final HeapAnalysis context;

    protected DumpReader(File file, HeapAnalysis context)
    {
        this.file = file;
        this.context = context;

    }
    /**
     * common static factory
     */
    public static DumpReader open(File file, HeapAnalysis context) throws IOException
    {
        // Maps the complete file; that reader has no char, short, float or double support, so only
        // int, long, byte and byte-array reads work on it.
        return new InMemoryDumpReader(file, context);
    }

    /**
     * common static factory
     */
    public static DumpReader open(File file, long offset, long length, boolean littleEndian,
                                  HeapAnalysis context) throws IOException
    {
        // Little-endian dumps get a subclass of the paged reader whose readHeapId decodes ids low
        // byte first; all other typed reads stay big-endian.
        if (littleEndian)
        {
            return new LittleEndianDumpReader(file, offset, length, context);
        }
        else
        {
            return new PagedDumpReader(file, offset, length, context);
        }
    }


    /**
     * Random-access primitives read at an absolute offset and leave position alone; the sequential
     * methods below call them at position and then advance it.
     */
    abstract public int readIntAt(long offset);

    abstract public long readLongAt(long offset);

    abstract protected short readShortAt(long offset);

    abstract protected char readCharAt(long offset);

    abstract protected double readDoubleAt(long offset);

    abstract protected float readFloatAt(long offset);

    abstract public byte readByteAt(long offset);

    abstract public void readBytesAt(long offset, byte[] buffer);

    abstract public void readBytesAt(long offset, byte[] buffer, int off, int len);

    abstract public boolean isAtEnd();

    public long getPosition()
    {
        return position;
    }

    public void setPosition(long position)
    {
        this.position = position;
    }

    @Override
    public char readChar()
    {
        // The cursor moves only after the offset read returns, so a read that throws leaves
        // position unchanged; the other fixed-width readers follow the same order.
        char result = readCharAt(position);
        position += 2;
        return result;
    }

    @Override
    public double readDouble()
    {
        double result = readDoubleAt(position);
        position += 8;
        return result;
    }

    @Override
    public float readFloat()
    {
        float result = readFloatAt(position);
        position += 4;
        return result;
    }

    @Override
    public int readInt()
    {
        int result = readIntAt(position);
        position += 4;
        return result;
    }

    public int peekInt()
    {
        int result = readIntAt(position);
        position -= 4;
        return result;
    }

    @Override
    public long readLong()
    {
        long result = readLongAt(position);
        position += 8;
        return result;
    }

    @Override
    public short readShort()
    {
        short result = readShortAt(position);
        position += 2;
        return result;
    }

    @Override
    public byte readByte()
    {
        // The post-increment passes the current position and then moves the cursor one byte.
        byte result = readByteAt(position++);
        return result;
    }

    @Override
    public void readFully(byte[] buffer)
    {
        readBytesAt(position, buffer);
        position += buffer.length;
    }

    @Override
    public void readFully(byte[] buffer, int off, int len)
    {
        readBytesAt(position, buffer, off, len);
        position += len;
    }

    public File getFile()
    {
        return file;
    }

    @Override
    public long readPointer() throws IOException
    {
        // Only 4- and 8-byte pointers are decoded; if setSizes was never called, pointerSize is 0
        // and this throws IllegalArgumentException.
        if (pointerSize == 4)
        {
            return readInt();
        }
        else if (pointerSize == 8)
        {
            return readLong();
        }
        else
        {
            throw new IllegalArgumentException("unknown pointer size " + pointerSize);
        }
    }

    /**
     * Same 4/8 dispatch as readPointer but keyed on idSize, so the pointer width and the id width
     * can differ; LittleEndianDumpReader replaces this method.
     */
    public long readHeapId() throws IOException
    {
        if (idSize == 4)
        {
            return readInt();
        }
        else if (idSize == 8)
        {
            return readLong();
        }
        else
        {
            throw new IllegalArgumentException("unknown heap id size " + idSize);
        }
    }

    @Override
    public long readId(int idSize)
    {
        // The idSize parameter shadows the field, so callers can read an id of either supported
        // width without calling setSizes.
        if (idSize == 4)
        {
            return readInt();
        }
        else if (idSize == 8)
        {
            return readLong();
        }
        else
        {
            throw new IllegalArgumentException("unknown pointer size " + idSize);
        }
    }

    @Override
    public int getPointerSize()
    {
        return pointerSize;
    }

    public int getIdSize()
    {
        return idSize;
    }

    @Override
    public String readString() throws IOException
    {
        return ReaderUtil.readString(this);
    }

    public long getLength()
    {
        return length;
    }

    /**
     * Must run before readPointer or readHeapId is used.
     */
    public void setSizes(int pointerSize, int heapIdSize)
    {
        this.pointerSize = pointerSize;
        this.idSize = heapIdSize;
    }

    public boolean isByteOneAt(long offset)
    {
        // Random-access boolean test: only a byte equal to 1 counts, so 2 or -1 give false;
        // position does not move.
        return readByteAt(offset) == 1;
    }

    @Override
    public boolean readBoolean()
    {
        // Same rule as isByteOneAt, but it consumes one byte from the cursor.
        return readByte() == 1;
    }

    @Override
    public int skipBytes(int n) throws IOException
    {
        // Moves the cursor without reading or bounds checking, and always reports all n bytes as
        // skipped.
        position += n;
        return n;
    }

    public void advance(long count) throws IOException
    {
        position += count;
    }

    @Override
    public int readUnsignedByte() throws IOException
    {
        byte b = readByte();
        // Maps a signed byte to 0..255: -1 becomes 0x100 - 1 = 255, while 0..127 pass through
        // unchanged.
        return b < 0 ? 0x100 + b : b;
    }

    @Override
    public int readUnsignedShort() throws IOException
    {
        // Big-endian: Java evaluates the left call first, so the first byte becomes the high one,
        // and bytes 0x12 then 0x34 give 0x1234.
        return (readUnsignedByte() << 8) + readUnsignedByte();
    }

    public long readUnsignedInt() throws IOException
    {
        int n = readInt();
        // Adds 2^32 to negative ints, so -1 becomes 4294967295.
        return n < 0 ? 0x100000000L + n : n;
    }

    @Override
    public String readLine() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String readUTF() throws IOException
    {
        // The standard static readUTF reads a two-byte unsigned length and then that many modified
        // UTF-8 bytes through this reader's sequential methods, so position ends just after the
        // string.
        return DataInputStream.readUTF(this);
    }

    /**
     * The base reader holds nothing to release; subclasses close their file or mapping.
     */
    @Override
    public void close()
    {
    }


    public HeapAnalysis getContext()
    {
        return context;
    }

}
