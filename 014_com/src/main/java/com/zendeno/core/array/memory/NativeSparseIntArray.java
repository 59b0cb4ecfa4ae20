/*
 * Extends the unsigned 32-bit array so that values of 0xffffffff or more still fit: the slot holds
 * 0xffffffff as a marker and the real value lives in an int-to-long hash map keyed by index.
 * allocate hands that map to native code as two parallel arrays, and free reads the native side's
 * overflow entries back into the map before releasing the handle. save and load place the map
 * after the IntArray's own file content.
 */
package com.zendeno.core.array.memory;

import com.zendeno.core.util.NativeSupport;
import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import com.zendeno.core.util.io.FileChecksums;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class NativeSparseIntArray extends NativeIntArray {
    static {
        NativeSupport.registerAgent(NativeSparseIntArray.class, 4);
    }

    private static native long createNative0(int[] overflowIndices,
            long[] overflowVals, long addr, int start, int count, int flags);
    private static native void freeNative0(long addr);
    private static native void getLongValues(long addr, Object[] out);

    /**
     * Holds the full values for marked slots; after free it holds whatever native code returned.
     */
    private Int2LongMap overflow;

    NativeSparseIntArray(int start, int count, int flags) {
        super(start, count, flags);

        overflow = new Int2LongOpenHashMap();
    }

    @Override
    protected long readRaw(int i) {
        long r = super.readRaw(i);

        // Example: writing 5000000000 stores the marker, and this read returns 5000000000 from the
        // map.
        return r == 0xffffffffL ? overflow.get(i) : r;
    }

    @Override
    protected void writeRaw(int i, long v) {
        // values that do not fit into 32 bits go to the overflow map, marked by 0xffffffff
        if (v >= 0xffffffffL) {
            overflow.put(i, v);
            super.writeRaw(i, 0xffffffffL);
        }
        else {
            super.writeRaw(i, v);
        }
    }

    @Override
    public synchronized long allocate() {
        releaseNative();

        int[] indices = null;
        long[] vals = null;

        // With an empty map both arrays stay null and native code receives null for them.
        if (!overflow.isEmpty()) {
            indices = new int[overflow.size()];
            vals = new long[overflow.size()];
            int idx = 0;

            for (Int2LongMap.Entry i : overflow.int2LongEntrySet()) {
                indices[idx] = i.getIntKey();
                vals[idx] = i.getLongValue();
                idx++;
            }
        }

        // This class's own createNative0 is called here, not the parent's static one.
        address = createNative0(indices, vals, values.getAddress(),
                baseIndex, count, shift);

        return address;
    }

    @Override
    protected synchronized void releaseNative() {
        if (address != 0) {
            freeNative0(address);
            address = 0;
        }
    }

    @Override
    public synchronized void free() {
        if (address == 0) {
            return;
        }

        // The map is cleared first, so afterwards it holds only what native code returns.
        overflow.clear();

        // fetch the overflow entries collected on the native side
        Object[] outArray = new Object[2];
        // This must run before releaseNative, while the handle is still valid; outArray[0]
        // receives an int[] of indices and outArray[1] a long[] of values.
        getLongValues(address, outArray);

        releaseNative();

        // If native code returns no arrays, the map stays empty.
        if (outArray[0] == null || outArray[1] == null) {
            return;
        }

        int[] indices = (int[]) outArray[0];
        long[] vals = (long[]) outArray[1];

        for (int j=0; j < indices.length; j++) {
            overflow.put(indices[j], vals[j]);
        }
    }

    @Override
    public void save(File f) throws IOException {
        values.saveTo(f);
        // Opening with append true puts the map after the IntArray data: an int count, then 12
        // bytes per entry, an int key followed by a long value.
        DataOutputStream dos = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(f, true)));
        dos.writeInt(overflow.size());
        for (Int2LongMap.Entry i : overflow.int2LongEntrySet()) {
            dos.writeInt(i.getIntKey());
            dos.writeLong(i.getLongValue());
        }
        dos.close();
    }

    @Override
    public void load(File f) throws IOException {
        // The value returned by loadFrom is used as the number of bytes to skip before the map is
        // read.
        long offset = values.loadFrom(f);
        FileInputStream fis = new FileInputStream(f);
        if (FileChecksums.skipFully(fis, offset) != offset) {
            throw new IOException("could not seek " + offset + " in " + f);
        }
        DataInputStream dis = new DataInputStream(
                new BufferedInputStream(fis));

        int len = dis.readInt();

        for (int i=0; i<len; i++) {
            int k = dis.readInt();
            long v = dis.readLong();
            // put means a loaded key replaces any existing entry for that index.
            overflow.put(k, v);
        }
        dis.close();
    }
}
