/*
 * A DataOutputStream that writes pointers as 4 or 8 bytes by a width set beforehand, swapping the
 * value 1 for a configured placeholder.
 */
package com.zendeno.core.comm;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DataWriter2 extends DataOutputStream implements DataWriter {
    private int pointerSize;
    private long placeholderValue;

    public DataWriter2(OutputStream out) {
        super(out);
    }

    public void setPointerSize(int pointerSize) {
        this.pointerSize = pointerSize;
    }

    public void setPlaceholderValue(long placeholderValue) {
        this.placeholderValue = placeholderValue;
    }

    /**
     * The swap is undone by ProtocolReader on read. With the default pointer size 0 every call
     * throws IOException.
     */
    public void writePointer(long l) throws IOException {
        if (l == 1L) {
            l = placeholderValue;
        }
        if (pointerSize == 4)
            writeInt((int) l);
        else if (pointerSize == 8) {
            writeLong(l);
        } else {
            throw new IOException("unsupported pointer size");
        }
    }
}
