/*
 * Gives bounds-checked access to a file mapped into memory, addressing it by offset from the
 * mapping's base address. Each accessor first checks the offset against the size passed to the
 * constructor and then calls NativeMemory. getInt and getLong go through the portable accessor,
 * while getIntNative, getByte and putInt use direct native access. close releases the mapping and
 * is also called from finalize.
 */
package com.zendeno.core.memory;

import com.zendeno.core.array.memory.ArrayFileIO;
import com.zendeno.core.util.MappedFiles;

import java.io.File;
import java.io.IOException;

public class MappedRegion implements AutoCloseable {

    private final MappedFiles.Mapping mapping;
    /**
     * Offset of the first element inside a byte[], needed to address array contents in copyMemory
     * calls.
     */
    private static final int byteArrayBaseOffset = NativeMemory.arrayBaseOffset(byte[].class);
    private final long size;
    private final long address;

    public MappedRegion(File file, long size, boolean writable) throws IOException {
        this.size = size;
        mapping = MappedFiles.map(file,writable);
        // A null mapping becomes an IOException, so address is always set once construction
        // succeeds.
        if(mapping == null)
            throw new IOException("could not map "+file);
        address = mapping.getAddress();
    }

    public int getInt(long pos) {
        checkBounds(pos, 4);
        return NativeMemory.getIntPortable(address + pos);
    }

    public int getIntNative(long pos) {
        checkBounds(pos, 4);
        return NativeMemory.getInt(address + pos);
    }

    private void checkBounds(long pos, int bytes) {
        if(pos < 0)
            throw new IndexOutOfBoundsException("pos: "+pos);
        // Example: with size 8, reading 4 bytes at pos 6 would end at 10 and throws, while pos 4
        // ends exactly at 8 and passes.
        if(pos+bytes > size)
            throw new IndexOutOfBoundsException((pos+bytes)+" > "+size);
    }

    public long getLong(long pos) {
        checkBounds(pos, 8);
        return NativeMemory.getLongPortable(address + pos);
    }

    public void putInt(long pos, int value) {
        checkBounds(pos, 4);
        NativeMemory.putInt(address + pos, value);
    }


    public void putBytes(long pos, byte[] data) {
        checkBounds(pos, data.length);
        NativeMemory.copyMemory(null, address + pos, data, byteArrayBaseOffset, data.length);
    }

    public void putBytesRange(long pos, byte[] data, int offset, int length) {
        // The array range is validated before the region range; a zero or negative length then
        // copies nothing and skips the region check.
        if(offset + length > data.length)
            throw new IllegalArgumentException("offset + length > data.length: "+offset+", "+length+", "+data.length);
        if(offset < 0)
            throw new IllegalArgumentException("offset: "+offset);
        if(length > 0) {
            checkBounds(pos, length);
            NativeMemory.copyMemory(null, address + pos, data, byteArrayBaseOffset + offset, length);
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
        return NativeMemory.getByte(address + pos);
    }

    /**
     * Zeroes all size bytes of the mapping.
     */
    public void clear() {
        NativeMemory.setMemory(address, size, (byte)0);
    }

    public void dumpTo(File file) throws IOException {
        ArrayFileIO.writeFrom(file, address, size);
    }
}
