/*
 * Buffered range reader that decodes heap ids in little-endian order, while every other read keeps
 * the big-endian order of BufferedHeapReader. readHeapId picks 4 or 8 bytes by heapIdSize and
 * advances position.
 */
package com.zendeno.core.heapfile;

import com.zendeno.core.analysis.HeapAnalysis;

import java.io.File;
import java.io.IOException;

class LittleEndianHeapReader extends BufferedHeapReader {

    LittleEndianHeapReader(File heapFile, long start, long end, HeapAnalysis heap) throws IOException {
        super(heapFile, start, end, heap);
    }

    @Override
    public long readHeapId() throws IOException
    {
        if (heapIdSize == 4) return readHeapInt();
        if (heapIdSize == 8) return readHeapLong();
        throw new IllegalArgumentException("unknown heap id size " + heapIdSize);
    }

    public int readHeapInt()
    {
        final int i = littleEndianIntAt(position);
        position += 4;
        return i;
    }

    public long readHeapLong()
    {
        final long l = readLongAt(position);
        position += 8;
        return l;
    }

    public synchronized int littleEndianIntAt(long pos)
    {
        int p = locate(pos);

        final int b1 = buffer[p++] & 0xff;
        final int b2 = buffer[p++] & 0xff;
        final int b3 = buffer[p++] & 0xff;
        final int b4 = buffer[p] & 0xff;

        // The first byte is the lowest: bytes 01 02 03 04 give 0x04030201.
        return (b4 << 24) + (b3 << 16) + (b2 << 8) + b1;
    }

    public synchronized long readLongAt(long pos) {
        // The low word comes first in the file and is masked so its sign bit does not leak into
        // the high word.
        final long l1 = ((long) littleEndianIntAt(pos)) & 0xffffffffL;
        final long l2 = (((long) littleEndianIntAt(pos + 4)) << 32) + l1;
        return l2;
    }

}
