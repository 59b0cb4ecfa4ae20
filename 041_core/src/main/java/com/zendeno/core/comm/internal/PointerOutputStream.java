/*
 * Writes big-endian data and pointers of the configured width, turning the value 1 back into the
 * base address, the inverse of PointerInputStream's mapping.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.DataWriter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PointerOutputStream extends DataOutputStream implements DataWriter {

    private int pointerSize;

    private long baseAddress;

    public PointerOutputStream(OutputStream out) {
        super(out);
    }

    public void setPointerSize(int pointerSize) {
        this.pointerSize = pointerSize;
    }

    public void setBaseAddress(long baseAddress) {
        this.baseAddress = baseAddress;
    }

    public void writePointer(long pointer) throws IOException {
        if (pointer == 1) { // the marker value 1 stands for the base address
            pointer = baseAddress;
        }
        // A 4-byte write keeps only the low 32 bits. While both fields are still 0 this throws,
        // and a 1 would map to 0.
        if (pointerSize == 4) {
            writeInt((int)pointer);
        } else if (pointerSize == 8) {
            writeLong(pointer);
        } else {
            throw new IOException("unsupported pointer size");
        }
    }

}
