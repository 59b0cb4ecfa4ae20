/*
 * Paged reader for little-endian dumps: it reuses the parent's page cache and cursor but decodes
 * heap ids least-significant byte first. Only readHeapId is switched over; readInt, readLong,
 * readPointer and the rest keep the big-endian decoding inherited from PagedDumpReader.
 */
package com.zendeno.core.io.dump;

import com.zendeno.core.engine.HeapAnalysis;

import java.io.File;
import java.io.IOException;

class LittleEndianDumpReader extends PagedDumpReader
{
    LittleEndianDumpReader(File file, long offset, long length, HeapAnalysis context)
            throws IOException
    {
        super(file, offset, length, context);
    }

    @Override
    public long readHeapId() throws IOException
    {
        // Same 4/8 width dispatch as the base version, using the little-endian decoders.
        if (idSize == 4)
        {
            return readLittleInt();
        }
        else if (idSize == 8)
        {
            return readLittleLong();
        }
        else
        {
            throw new IllegalArgumentException("unknown heap id size " + idSize);
        }
    }

    public int readLittleInt()
    {
        int result = readLittleIntAt(position);
        position += 4;
        return result;
    }

    public long readLittleLong()
    {
        long result = readLittleLongAt(position);
        position += 8;
        return result;
    }

    public synchronized int readLittleIntAt(long offset)
    {
        int pageOffset = pageOffset(offset);
        // Assembles the value from the low byte up, so bytes 01 02 03 04 give 0x04030201; the
        // page's padding bytes let the four reads run past the page's nominal end.
        return (page[pageOffset++] & 0xff)
                + ((page[pageOffset++] & 0xff) << 8)
                + ((page[pageOffset++] & 0xff) << 16)
                + ((page[pageOffset] & 0xff) << 24);
    }

    public synchronized long readLittleLongAt(long offset)
    {
        // The low half is masked to avoid sign extension, so a low int of -1 adds 0xFFFFFFFF
        // rather than -1; the high int comes from offset + 4. Each half goes through pageOffset
        // separately, so the two halves can come from different page loads.
        return (readLittleIntAt(offset) & 0xffffffffL)
                + (((long)readLittleIntAt(offset + 4)) << 32);
    }


}
