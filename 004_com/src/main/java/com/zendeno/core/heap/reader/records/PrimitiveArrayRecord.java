/*
 * Reads a primitive array record from a heap input in one of three header layouts, chosen by the
 * header flag bits. Each layout yields the id, the class reference, the element count and the
 * reference width. The element references are then skipped, or passed one by one to the visitor.
 * readFields takes the stream from the analysis reader and sets the input's long-id mode. The
 * other read entry points throw UnsupportedOperationException.
 */
package com.zendeno.core.heap.reader.records;

import com.zendeno.core.analysis.AbstractHeapAnalysis;
import com.zendeno.core.analysis.FieldVisitor;
import com.zendeno.core.analysis.RecordHeaderReader;
import com.zendeno.core.heap.io.PrimitiveReader;
import com.zendeno.core.heap.reader.HeapInput;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.events.HeapPrimitive;

import java.io.IOException;

public class PrimitiveArrayRecord extends HeapPrimitive {
    public PrimitiveArrayRecord() {
        super(null);
        marked = false;
    }

    @Override
    public void readFields(AbstractHeapAnalysis data, AbstractHeapAnalysis.ScanMode mode, FieldVisitor visitor,
            boolean reset, RecordHeaderReader.RecordHeader header) throws IOException {
        HeapInput in = (HeapInput) data;
        stream = data.getReader();
        int count;
        int refsize;

        boolean wide = false;
        // With bit 0x80, everything sits in the flags: bits 5-6 select the primitive class
        // reference, bits 3-4 the count, bit 2 the id size and bits 0-1 the reference size.
        // Example: flags 0xAD (1010 1101) gives type 1, count 1, idsize 1 and refsize 1.
        if ((header.flags & 0x80) > 0) {
            classRef = in.primitiveRef((header.flags & 0x60) >>> 5);
            count = (header.flags & 0x18) >>> 3;
            int idsize = (header.flags & 0x04) >>> 2;
            refsize = header.flags & 3;
            id = in.readId(idsize, true);
            in.setLongIds(false);
        }
        else if ((header.flags & 0x40) > 0) {
            // With bit 0x40 and not 0x80, the count has three bits (0x38), so it ranges from 0 to
            // 7, and the class reference is null.
            count = (header.flags & 0x38) >>> 3;
            int idsize = (header.flags & 0x04) >>> 2;
            refsize = header.flags & 3;
            id = in.readId(idsize, true);
            classRef = in.nullRef();
            in.setLongIds(false);
        }
        else {
            // Otherwise an extra mask byte supplies the sizes and flags, and a full int after the
            // id supplies the count.
            int mask = stream.readUnsignedByte();
            int idsize = (mask & 0xC0) >>> 6;
            refsize = (mask & 0x30) >>> 4;
            // The wide flag takes effect only when the input itself uses wide ids.
            wide = (mask & 0x08) > 0 && in.hasWideIds();
            boolean longidMask = (mask & 0x02) > 0;
            id = in.readId(idsize, true);
            classRef = in.nullRef();
            in.setLongIds(longidMask);
            count = stream.readInt();
        }
        ClassRecord desc = getClassDesc();
        if (desc != null) {
            retainedSize = desc.getSize();
        }
        if (visitor == null) {
            // Each reference takes 1 << refsize bytes, so refsize 0 to 3 gives 1, 2, 4 or 8 bytes.
            // Example: count 5 with refsize 2 skips 20 bytes.
            stream.skipBytes(count * (1 << refsize));
        }
        else {
            visitor.visitCount(this, count);
            for (int i = 0; i < count; i++) {
                long v = in.readId(refsize, false);
                visitor.visitRef(this, v, false, -1);
            }
        }

        // For wide inputs, the retained size is overwritten with four times the bytes still
        // remaining in the reader.
        if (wide) {
            retainedSize = stream.getRemaining() * 4L;
        }
    }

    @Override
    protected void visitFields(FieldVisitor visitor) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void readData(PrimitiveReader reader, int headerSize) throws IOException {
        throw new UnsupportedOperationException();
    }
}
