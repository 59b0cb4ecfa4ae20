/*
 * Reads agent protocol data, decoding ids as 4 or 8 byte values by the pointer size set beforehand
 * and returning the configured placeholder id as 1, the inverse of DataWriter2.writePointer.
 */
package com.zendeno.core.comm;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProtocolReader extends DataInputStream implements DataReader {
    private int pointerSize;
    private long placeholderValue;

    public ProtocolReader(InputStream in) {
        super(in);
    }

    public void setPointerSize(int pointerSize) {
        this.pointerSize = pointerSize;
    }

    public void setPlaceholderValue(long placeholderValue) {
        this.placeholderValue = placeholderValue;
    }

    /**
     * Any size other than 4 or 8 throws. A 4-byte id is sign-extended before the placeholder
     * check, so a 4-byte placeholder matches only if stored in its sign-extended long form.
     */
    public long readIdOfSize(int idSize) throws IOException {
        long id;
        if (idSize == 4)
            id = readInt();
        else if (idSize == 8)
            id = readLong();
        else {
            throw new IOException("unsupported pointer size");
        }
        if (id == placeholderValue) {
            return 1L;
        }
        return id;
    }

    public long readId() throws IOException {
        return readIdOfSize(pointerSize);
    }
}
