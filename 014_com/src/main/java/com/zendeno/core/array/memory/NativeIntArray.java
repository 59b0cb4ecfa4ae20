/*
 * Keeps unsigned 32-bit values in an IntArray of count slots and can hand that buffer to native
 * code, which returns a handle kept in address. allocate, free and close release an existing
 * handle first, so at most one handle is held at a time; close also frees the IntArray and is run
 * from finalize.
 */
package com.zendeno.core.array.memory;

import com.zendeno.core.util.NativeSupport;

import java.io.File;
import java.io.IOException;

class NativeIntArray extends IntResultArray {

    static {
        NativeSupport.registerAgent(NativeIntArray.class, 6);
    }

    private static native long createNative0(long addr, int start, int count,
            int flags);
    private static native void freeNative0(long addr);

    protected long address;
    protected final IntArray values;

    NativeIntArray(int start, int count, int flags) {
        super(start, count, flags);

        values = new IntArray(count);
    }

    @Override
    protected long readRaw(int i) {
        // stored values are unsigned 32-bit
        int v = values.getInt(i);
        // Example: a stored -1 reads back as 4294967295.
        return v < 0 ? 4294967296L + v : v;
    }

    @Override
    protected void writeRaw(int i, long v) {
        // Values above 0x7FFFFFFF wrap to negative ints and are restored by readRaw; anything past
        // 32 bits is lost.
        values.setInt(i, (int) v);
    }

    public long allocate() {
        // Without this, calling allocate twice would leave the first handle unreleased.
        releaseNative();
        address = createNative0(values.getAddress(), baseIndex, count, shift);
        return address;
    }

    public void free() {
        releaseNative();
    }

    protected void releaseNative() {
        // Zero means no handle, so repeated calls do nothing after the first.
        if (address != 0) {
            freeNative0(address);
            address = 0;
        }
    }
    @Override
    public void save(File f) throws IOException {
        values.saveTo(f);
    }

    @Override
    public void load(File f) throws IOException {
        values.loadFrom(f);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    @Override
    public synchronized void close() {
        // The handle is released before the buffer it was created from is closed.
        releaseNative();
        values.close();
    }
}
