/*
 * Reads big-endian data as DataInputStream does, and adds pointer reads whose width of 4 or 8
 * bytes is set per stream, reporting the configured base address as the value 1.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.PointerReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PointerInputStream extends DataInputStream implements PointerReader {

    private int pointerSize;

    private long baseAddress;

    public PointerInputStream(InputStream in) {
        super(in);
    }

    public PointerInputStream(InputStream in, int pointerSize) {
        super(in);
        this.pointerSize = pointerSize;
    }

    public void setPointerSize(int pointerSize) {
        this.pointerSize = pointerSize;
    }

    public void setBaseAddress(long baseAddress) {
        this.baseAddress = baseAddress;
    }

    /**
     * readInt sign-extends a 4-byte pointer, so bytes FF FF FF FF give -1. baseAddress starts at
     * 0, so a read 0 becomes 1 until setBaseAddress runs.
     */
    public long readPointerOfSize(int size) throws IOException {
        long result;
        if (size == 4) {
            result = readInt();
        } else if (size == 8) {
            result = readLong();
        } else {
            throw new IOException("unsupported pointer size");
        }
        if (result == baseAddress) { // the base address is reported as the marker value 1
            result = 1;
        }
        return result;
    }

    public int getPointerSize() {
        return pointerSize;
    }

    @Override
    public long readPointer() throws IOException {
        return readPointerOfSize(pointerSize);
    }

}
