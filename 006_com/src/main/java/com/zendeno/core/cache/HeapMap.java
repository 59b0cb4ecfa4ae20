package com.zendeno.core.cache;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Hash index whose records live in a heap byte buffer.
 *
 */
class HeapMap extends HashIndex {

    private ByteBuffer buffer;

    /**
     * Constructor for the HeapMap class.
     * @param maxInstances number of instances the map must hold
     * @param keyWidth     width of a key
     * @param valueWidth   width of a value
     * @param pointerWidth width of an index slot
     * @param recordSize   size of one record in bytes
     * @throws IOException
     */
    public HeapMap(final int maxInstances, final int keyWidth, final int valueWidth, final int pointerWidth, final int recordSize) throws IOException {
        // The key and value widths are passed to the superclass in swapped order relative to the
        // other maps.
        super(maxInstances, valueWidth, keyWidth, pointerWidth, recordSize);

        // A heap buffer is indexed by int, so byteSize must fit an int, which maxBytes enforces.
        this.buffer = ByteBuffer.allocate((int) this.byteSize);
    }

    @Override
    public int readInt(final int currentEntry, final int offset) throws IOException {
        return this.buffer.getInt((int) slotOffset(currentEntry, offset));
    }

    @Override
    public long readLong(final int currentEntry, final int offset) throws IOException {
        return this.buffer.getLong((int) slotOffset(currentEntry, offset));
    }

    @Override
    public void writeInt(final int currentEntry, final int offset, final int v) throws IOException {
        this.buffer.putInt((int) slotOffset(currentEntry, offset), v);
    }

    @Override
    public void writeLong(final int currentEntry, final int offset, final long v) throws IOException {
        this.buffer.putLong((int) slotOffset(currentEntry, offset), v);
    }

    @Override
    protected long maxBytes() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isInMemory() {
        return true;
    }


    @Override
    public byte readByte(final int currentEntry, final int offset) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeByte(final int currentEntry, final int offset, final byte b) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void refresh() {
        // nothing to do
    }

    @Override
    public File getFile() throws IOException {
        throw new UnsupportedOperationException("cannot store heap data");
    }
}
