package com.zendeno.core.heapdump.writer.refs;

import com.zendeno.core.heapdump.writer.RecordFile;
import com.zendeno.core.memory.BitPackedCounter;
import com.zendeno.core.storage.buffer.AbstractBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The 4-byte entry in front of every record: the item's offset in the dump, bit-packed, and with
 * flags the weak flag in bit 31. Offsets that do not fit are kept as overflows, which are saved to
 * the original file.
 */
public class RefTable {

    private static final int FLAG = 1 << 31;

    private final boolean withFlags;
    private final BitPackedCounter offsets;

    public RefTable(boolean withFlags) {
        this.withFlags = withFlags;
        // With flags, bit 31 holds the flag and only 31 bits are left for the offset.
        this.offsets = new BitPackedCounter(withFlags ? 31L : 32L);
    }

    public int getSize() {
        return 4;
    }

    public void writeEntry(DataOutput out, int index, long offset, boolean flag) throws IOException {
        int entry = offsets.encodeInt(index, offset);
        if (withFlags && flag) {
            entry |= FLAG;
        }
        out.writeInt(entry);
    }

    /**
     * Reads the entry at the current position and returns its flag.
     */
    public boolean read(AbstractBuffer input) {
        int entry = input.readInt();
        return withFlags && (entry & FLAG) != 0;
    }

    public RecordFile.RefRange lookupRange(AbstractBuffer input, int index, long position) {
        int entry = input.getIntAt(position);
        if (withFlags) {
            return new RecordFile.RefRange(offsets.decodeUnsigned(index, entry & ~FLAG), (entry & FLAG) != 0);
        }
        return new RecordFile.RefRange(offsets.decodeUnsigned(index, entry), false);
    }

    public boolean isDirty() {
        return offsets.hasOverflow();
    }

    public void write(DataOutput out) throws IOException {
        offsets.writeTo(out);
    }

    public void read(DataInput in) throws IOException {
        offsets.readFrom(in);
    }
}
