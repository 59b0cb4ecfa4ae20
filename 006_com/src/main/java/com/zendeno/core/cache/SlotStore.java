package com.zendeno.core.cache;

import com.zendeno.core.util.FileProvider;
import com.zendeno.core.util.Refreshable;

import java.io.IOException;

/**
 * storage for int and long values at a given index
 *
 */
public abstract class SlotStore implements Refreshable, FileProvider {
    protected int keyWidth, indexWidth, pageWidth;
    private int valueWidth;

    /**
     * Offsets are in bytes within the record of entry currentEntry.
     */
    public abstract int readInt(int currentEntry, int offset) throws IOException;

    public abstract long readLong(int currentEntry, int offset) throws IOException;

    public abstract void writeInt(int currentEntry, int offset, int v) throws IOException;

    public abstract void writeLong(int currentEntry, int offset, long v) throws IOException;

    public abstract byte readByte(int currentEntry, int offset) throws IOException;

    public abstract void writeByte(int currentEntry, int offset, byte v) throws IOException;

    /**
     * Constructor for the SlotStore
     * @param keySize          sizeof(int|long)
     * @param valueSize        sizeof(int|long)
     * @param nrOfFields       sizeof(int|long) of an index slot
     * @param recordSize       size of one record in bytes
     */
    public SlotStore(final int keySize, final int valueSize, final int nrOfFields, final int recordSize) {
        this.keyWidth = keySize;
        this.valueWidth = valueSize;
        this.indexWidth = nrOfFields;
        this.pageWidth = recordSize;
    }

    /**
     * Read a slot from the given page and offset
     * @param currentEntry current entry
     * @param offset offset
     * @return the slot value
     */
    public long readSlot(final int currentEntry, final int offset) {
        try {
            if (indexWidth == 4)
                return readInt(currentEntry, offset);
            return readLong(currentEntry, offset);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Write a slot at a given page and offset
     * @param currentEntry current entry
     * @param offset
     * @param v
     */
    public void writeSlot(final int currentEntry, final int offset, final long v) {
        try {
            if (indexWidth == 4)
                writeInt(currentEntry, offset, (int) v);
            else writeLong(currentEntry, offset, v);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Read a value for the given page and offset
     * @param page
     * @param offset
     * @return the value
     */
    public long readValue(final int page, final int offset) {
        try {
            if (valueWidth == 4)
                return readInt(page, offset);
            return readLong(page, offset);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Write a value
     * @param page
     * @param offset
     * @param v
     */
    public void writeValue(final int page, final int offset, final long v) {
        try {
            if (valueWidth == 4)
                writeInt(page, offset, (int) v);
            else
                writeLong(page, offset, v);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return Whether the SlotStore is stored in memory or in a Mapped File.
     */
    public boolean isInMemory() {
        return false;
    }

}
