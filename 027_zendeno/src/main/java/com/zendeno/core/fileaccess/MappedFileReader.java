/*
 * Maps the whole file as one read-only buffer and reads values at absolute indexes. Offsets are
 * cast to int, which matches open choosing this class only for files shorter than
 * Integer.MAX_VALUE bytes. The bulk reads move the buffer's shared position and then copy, and
 * they are synchronized so those two steps are not interleaved with each other.
 */
package com.zendeno.core.fileaccess;

import com.zendeno.core.data2.AbstractHeapReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

class MappedFileReader extends FileAccess
{
    private MappedByteBuffer buf;

    MappedFileReader(File file, AbstractHeapReader context) throws IOException {
        super(file, context);
        FileChannel fc = new FileInputStream(file).getChannel();

        length = fc.size();
        // Maps the full length at once; unlike the chunked reader, no slack is needed.
        buf = fc.map(FileChannel.MapMode.READ_ONLY, 0, length);

        fc.close();
    }

    public char charAt(long offset) {
        return buf.getChar((int) offset);
    }

    public double doubleAt(long offset) {
        return buf.getDouble((int) offset);
    }

    public float floatAt(long offset) {
        return buf.getFloat((int) offset);
    }

    public int intAt(long offset) {
        return buf.getInt((int) offset);
    }

    public long longAt(long offset) {
        return buf.getLong((int) offset);
    }

    public short shortAt(long offset) {
        return buf.getShort((int) offset);
    }

    public byte byteAt(long offset) {
        return buf.get((int) offset);
    }

    /**
     * Setting the position and then calling get must happen together, because the buffer's
     * position is shared state.
     */
    synchronized public void readBytesAt(long offset, byte[] data) {
        buf.position((int) offset);
        buf.get(data);
    }

    synchronized public void readRangeAt(long offset, byte[] data, int off, int len) {
        buf.position((int) offset);
        buf.get(data, off, len);
    }

    /**
     * Drops the buffer and requests a GC so the mapping can be released when the buffer is
     * collected.
     */
    public void release() {
        buf = null;
        System.gc();
        super.release();
    }
}
