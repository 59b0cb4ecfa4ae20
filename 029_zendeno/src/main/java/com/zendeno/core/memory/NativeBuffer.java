/*
 * Gives bounds-checked access to a memory-mapped file through NativeMemory. The constructor maps
 * the file with FileMapper and keeps its base address. Each accessor first has checkBounds confirm
 * that pos to pos + len lies within capacity, then adds pos to that address. close releases the
 * mapping, and finalize also calls close.
 */
package com.zendeno.core.memory;

import com.zendeno.core.offheap.NativeFiles;
import com.zendeno.core.util.FileMapper;

import java.io.File;
import java.io.IOException;

public class NativeBuffer implements AutoCloseable {

    /**
     * Offset of the first element in a byte array, used as the array-side base for copyArray.
     */
    private static final int BYTE_ARRAY_BASE = NativeMemory.arrayBaseOffset(byte[].class);

    private final long baseAddress;

    /**
     * Supplied by the caller; it bounds every access and sets the length for zero and writeTo.
     */
    private final long capacity;

    private final FileMapper.Mapping mapping;

    public NativeBuffer(File file, long capacity, boolean writable) throws IOException {
        this.capacity = capacity;

        mapping = FileMapper.map(file, writable);
        baseAddress = mapping.getAddress();
    }

    public int getInt(long pos) {
        checkBounds(pos, 4);
        return NativeMemory.getInt(pos + baseAddress);
    }

    public int readInt(long pos) {
        checkBounds(pos, 4);
        return NativeMemory.readInt(pos + baseAddress);
    }

    /**
     * Example: with capacity 16, a getLong at 8 passes because 16 is not above 16, while one at 9
     * throws "17 > 16".
     */
    private void checkBounds(long pos, int len) {
        if (pos < 0) {
            throw new IndexOutOfBoundsException("pos: " + pos);
        }
        if (pos + len > capacity) {
            throw new IndexOutOfBoundsException(pos + len + " > " + capacity);
        }
    }

    public long getLong(long pos) {
        checkBounds(pos, 8);
        return NativeMemory.getLong(pos + baseAddress);
    }

    public void putInt(long pos, int value) {
        checkBounds(pos, 4);
        NativeMemory.putInt(pos + baseAddress, value);
    }

    public void putBytes(long pos, byte[] data) {
        checkBounds(pos, data.length);
        NativeMemory.copyArray(null, pos + baseAddress, data, BYTE_ARRAY_BASE, data.length);
    }

    public void putBytesRange(long pos, byte[] data, int off, int len) {
        // The array range is validated before anything else; a length of zero or less skips both
        // the bounds check and the copy.
        if (off + len > data.length) {
            throw new IllegalArgumentException("offset + length > data.length: " + off + ", " + len + ", " + data.length);
        }
        if (off < 0) {
            throw new IllegalArgumentException("offset: " + off);
        }
        if (len > 0) {
            checkBounds(pos, len);
            NativeMemory.copyArray(null, pos + baseAddress, data, BYTE_ARRAY_BASE + off, len);
        }
    }

    @Override
    public synchronized void close() {
        mapping.close();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    public byte getByte(long pos) {
        checkBounds(pos, 1);
        return NativeMemory.getByte(pos + baseAddress);
    }

    public void zero() {
        // Fills all capacity bytes from the base address with zero.
        NativeMemory.fill(baseAddress, capacity, (byte) 0);
    }

    public void writeTo(File file) throws IOException {
        // Saves exactly capacity bytes starting at the base address.
        NativeFiles.save(file, baseAddress, capacity);
    }

}
