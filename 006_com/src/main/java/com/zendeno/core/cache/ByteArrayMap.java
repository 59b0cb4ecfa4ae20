/*
 * Keeps every record of the hash index in one heap byte array of byteSize bytes. Each read or
 * write turns a record index and an in-record offset into an array position through slotOffset.
 * Ints and longs are encoded big-endian by hand, and single bytes are read and written directly,
 * so all six accessors of SlotStore work here. Nothing is kept on disk: refresh has nothing to
 * release and getFile refuses to export.
 */
package com.zendeno.core.cache;

import java.io.File;
import java.io.IOException;

public class ByteArrayMap extends HashIndex {
    private byte[] bytes;

    /**
     * @param maxInstances number of instances the map must hold
     * @param keyWidth     width of a key
     * @param valueWidth   width of a value
     * @param pointerWidth width of an index slot
     * @param recordSize   size of one record in bytes
     */
    public ByteArrayMap(final int maxInstances, final int keyWidth, final int valueWidth, final int pointerWidth, final int recordSize) {
        super(maxInstances, keyWidth, valueWidth, pointerWidth, recordSize);
        // Runs after super, which has already set byteSize and thrown if it exceeds maxBytes, so
        // this int cast cannot truncate.
        bytes = new byte[(int) byteSize];
    }

    @Override
    public int readInt(final int currentEntry, final int offset) throws IOException {
        return readIntAt((int) slotOffset(currentEntry, offset));
    }

    @Override
    public long readLong(final int currentEntry, final int offset) throws IOException {
        return readLongAt((int) slotOffset(currentEntry, offset));
    }

    @Override
    public void writeInt(final int currentEntry, final int offset, final int v) throws IOException {
        writeIntAt((int) slotOffset(currentEntry, offset), v);
    }

    @Override
    public void writeLong(final int currentEntry, final int offset, final long v) throws IOException {
        writeLongAt((int) slotOffset(currentEntry, offset), v);
    }

    @Override
    public byte readByte(final int currentEntry, final int offset) throws IOException {
        return bytes[(int) slotOffset(currentEntry, offset)];
    }

    @Override
    public void writeByte(final int currentEntry, final int offset, final byte b) throws IOException {
        bytes[(int) slotOffset(currentEntry, offset)] = b;
    }

    @Override
    public void refresh() {
    }

    @Override
    public boolean isInMemory() {
        return true;
    }

    @Override
    protected long maxBytes() {
        // Caps byteSize at the largest int, which the HashIndex constructor enforces, so record
        // positions stay in int range.
        return Integer.MAX_VALUE;
    }


    private int readIntAt(final int at) {
        // Masking each byte with 0xFF stops sign extension, and the first byte shifted by 24
        // supplies the sign; for example, bytes 00 00 01 02 give 258.
        return ((bytes[at] & 0xFF) << 24) + ((bytes[at + 1] & 0xFF) << 16) + ((bytes[at + 2] & 0xFF) << 8) + (bytes[at + 3] & 0xFF);
    }

    private long readLongAt(final int at) {
        // The low word is masked with 0xFFFFFFFFL so a negative int such as -1 adds 4294967295
        // instead of subtracting one from the high word.
        return (((long) readIntAt(at)) << 32) + (0xFFFFFFFFL & readIntAt(at + 4));
    }

    private void writeIntAt(final int at, final int value) {
        bytes[at] = (byte) ((value >>> 24) & 0xFF);
        bytes[at + 1] = (byte) ((value >>> 16) & 0xFF);
        bytes[at + 2] = (byte) ((value >>> 8) & 0xFF);
        bytes[at + 3] = (byte) ((value >>> 0) & 0xFF);
    }

    private void writeLongAt(final int at, final long value) {
        bytes[at] = (byte) ((value >>> 56) & 0xFF);
        bytes[at + 1] = (byte) ((value >>> 48) & 0xFF);
        bytes[at + 2] = (byte) ((value >>> 40) & 0xFF);
        bytes[at + 3] = (byte) ((value >>> 32) & 0xFF);
        bytes[at + 4] = (byte) ((value >>> 24) & 0xFF);
        bytes[at + 5] = (byte) ((value >>> 16) & 0xFF);
        bytes[at + 6] = (byte) ((value >>> 8) & 0xFF);
        bytes[at + 7] = (byte) ((value >>> 0) & 0xFF);
    }

    @Override
    public File getFile() throws IOException {
        throw new UnsupportedOperationException("cannot store heap data");
    }


}
