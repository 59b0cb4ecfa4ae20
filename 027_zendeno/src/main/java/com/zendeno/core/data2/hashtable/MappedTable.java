/*
 * Stores the whole table in one MappedByteBuffer over a temporary file, with accessors casting
 * offsetOf positions to int and indexing the buffer directly. Because the buffer is int-indexed,
 * maxBytes caps the file at Integer.MAX_VALUE. A larger size makes the FileTableBase constructor
 * throw IllegalArgumentException before any file is created, and SlotTable then moves on to the
 * chunked variant.
 */
package com.zendeno.core.data2.hashtable;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * This variation is for memory mapped files that don't exceed MAX_INT bytes.
 */

class MappedTable extends FileTableBase {
    private MappedByteBuffer buffer;

    public MappedTable(int capacity, int keyWidth, int valueWidth, int slotOverhead) throws IOException {
        super(capacity, keyWidth, valueWidth, slotOverhead);
    }

    @Override
    protected void setupStorage(RandomAccessFile file) throws IOException {
        FileChannel ch = file.getChannel();

        // The entire file is mapped at once; an IOException here fails construction, and the
        // superclass closes and deletes the file.
        buffer = ch.map(FileChannel.MapMode.READ_WRITE, 0, totalBytes);

        // Initialize by zeroing the file's contents
        zeroFill(file);

        ch.close();
    }

    public int getIntAt(int slot, int column) throws IOException {
        return buffer.getInt((int) offsetOf(slot, column));
    }

    public long getLongAt(int slot, int column) throws IOException {
        return buffer.getLong((int) offsetOf(slot, column));
    }

    public void putIntAt(int slot, int column, int v) throws IOException {
        buffer.putInt((int) offsetOf(slot, column), v);
    }

    public void putLongAt(int slot, int column, long v) throws IOException {
        buffer.putLong((int) offsetOf(slot, column), v);
    }

    /**
     * Limits tables to what a single int-indexed buffer can hold.
     */
    protected long maxBytes() {
        return Integer.MAX_VALUE;
    }

    /**
     * Reads the word at a slot's start that slotOf compares against keys; a 4-byte word is
     * sign-extended to long on return.
     */
    public long readAtOffset(long offset) {
        if (valueWidth == 4) {
            return buffer.getInt((int) offset);
        } else {
            return buffer.getLong((int) offset);
        }
    }

    public void writeAtOffset(long pos, long value) {
        if (valueWidth == 4) {
            buffer.putInt((int) pos, (int) value);
        } else {
            buffer.putLong((int) pos, value);
        }
    }

    public boolean isMapped() {
        return true;
    }

    public byte getByteAt(int slot, int column) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void putByteAt(int slot, int column, byte v) throws IOException {
        throw new UnsupportedOperationException();
    }
}
