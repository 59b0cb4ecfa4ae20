/*
 * Serves every random-access read from a MappedFile that covers the whole dump, with length set to
 * the file size. Int, long, byte and byte-array reads forward to the mapping. Char, short, float
 * and double reads throw UnsupportedOperationException, so the inherited readChar, readShort,
 * readFloat and readDouble fail too.
 */
package com.zendeno.core.io.dump;

import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.mapped.MappedFile;

import java.io.File;
import java.io.IOException;

class InMemoryDumpReader extends DumpReader
{

    /**
     * Mapping of the entire file, opened in the constructor and released by close.
     */
    private final MappedFile reader;

    InMemoryDumpReader(File file, HeapAnalysis context) throws IOException
    {
        super(file, context);
        length = file.length();
        reader = new MappedFile(file, file.length(), false);
    }

    @Override
    public boolean isAtEnd()
    {
        // Reports the end once the cursor is past the last 1000 bytes: for a 5000-byte file, from
        // position 4001 on.
        return getPosition() > length - 1000;
    }

    @Override
    protected char readCharAt(long offset)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    protected double readDoubleAt(long offset)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    protected float readFloatAt(long offset)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int readIntAt(long offset)
    {
        return reader.readInt(offset);
    }

    @Override
    public long readLongAt(long offset)
    {
        return reader.readLong(offset);
    }

    @Override
    protected short readShortAt(long offset)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte readByteAt(long offset)
    {
        return reader.readByte(offset);
    }

    @Override
    public synchronized void readBytesAt(long offset, byte[] buf)
    {
        reader.read(offset, buf);
    }

    @Override
    public synchronized void readBytesAt(long offset, byte[] buf, int off, int len)
    {
        reader.read(offset, buf, off, len);
    }

    @Override
    public void close()
    {
        // Unmaps before calling the no-op base close; no read should follow.
        reader.close();
        super.close();
    }
}
