/*
 * Holds 64-bit values in a LongStore of count slots and can register that buffer with native code,
 * keeping the returned handle in address. Element access goes through getLong and setLong only,
 * since the raw hooks throw. As in the int variant, allocate drops any earlier handle and close
 * releases the handle before closing the buffer.
 */
package com.zendeno.core.array.memory;

import com.zendeno.core.util.NativeSupport;

import java.io.File;
import java.io.IOException;

class NativeLongArray extends IntResultArray {
    static {
        NativeSupport.registerAgent(NativeLongArray.class, 7);
    }

    private static native long createNative0(long addr, int start, int count,
            int flags);
    private static native void freeNative0(long addr);

    protected long address;
    private final LongStore buffer;

    NativeLongArray(int start, int count) {
        super(start, count, 0);

        this.buffer = new LongStore.FinalizingLongArray(count);
    }

    @Override
    public long getLong(int i) {
        // Indices are shifted by baseIndex: with baseIndex 100, getLong(105) reads buffer slot 5.
        return buffer.get(i - baseIndex);
    }

    @Override
    public void setLong(int i, long v) {
        buffer.set(i - baseIndex, v);
    }

    @Override
    protected long readRaw(int i) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void writeRaw(int i, long v) {
        throw new UnsupportedOperationException();
    }

    public long allocate() {
        // Releases a previous handle so reallocating never keeps two.
        free();
        address = createNative0(buffer.getAddress(), baseIndex, count, shift);
        return address;
    }

    public void free() {
        if (address != 0) {
            freeNative0(address);
            address = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    @Override
    public synchronized void close() {
        // The handle is freed first because it was created from the buffer's address.
        free();
        buffer.close();
    }

    @Override
    public void save(File f) throws IOException {
        buffer.saveTo(f);
    }

    @Override
    public void load(File f) throws IOException {
        buffer.loadFrom(f);
    }
}
