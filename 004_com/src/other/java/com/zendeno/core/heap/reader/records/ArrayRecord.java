/*
 * Reads array records of a heap input, choosing the layout from the header flags. One primitive
 * form packs everything into the flags, another primitive form adds a mask byte, and the
 * object-array forms carry a mask byte, a class id and a reference count. Primitive arrays get
 * their class from lookupClass and a computed retained size, and report a visit count of zero.
 * Object arrays skip or visit their references and may carry an extra element count after them. In
 * this form, findRef, readChars and readBytes return empty results, hasChildren is false and
 * readData throws.
 */
package com.zendeno.core.heap.reader.records;

import com.zendeno.agent.data.HeapVisitor;
import com.zendeno.core.analysis.AbstractHeapAnalysis;
import com.zendeno.core.analysis.FieldVisitor;
import com.zendeno.core.analysis.RecordHeaderReader;
import com.zendeno.core.heap.io.PrimitiveReader;
import com.zendeno.core.heap.reader.HeapInput;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.events.HeapInstance;
import com.zendeno.core.events.ItemType;

import java.io.IOException;

public class ArrayRecord extends HeapInstance {
    /**
     * Length reported by getLength for object arrays. It equals count unless the record carries
     * the trailing int read when hasShort is set.
     */
    private int elementCount;

    public ArrayRecord() {
        super(null);
        marked = false;
    }

    @Override
    public void readFields(AbstractHeapAnalysis data, AbstractHeapAnalysis.ScanMode mode, FieldVisitor visitor,
            boolean reset, RecordHeaderReader.RecordHeader header) throws IOException {
        HeapInput in = (HeapInput) data;
        stream = data.getReader();

        // With bit 0x20, bits 2-4 hold the type and bits 0-1 the id size, and the length is stored
        // with the id's width. Example: flags 0x39 (0011 1001) gives type 6 (int array) and idsize
        // 1.
        if ((header.flags & 0x20) > 0) {
            setItemType(arrayTypeOf((header.flags & 0x1C) >>> 2));
            int idsize = header.flags & 3;
            id = in.readId(idsize, true);
            count = (int) in.readUnsigned(idsize);
            in.setLongIds(false);
            readHeader(in);
            if (visitor != null) visitor.visitCount(this, 0);
        }
        else
        if (header.flags == 5) {
            readObjectArray(visitor, in, false);
        }
        else
        if (header.flags == 7) {
            int mask1 = stream.readUnsignedByte();
            setItemType(arrayTypeOf((mask1 & 0xE0) >>> 5));
            int idsize = (mask1 & 0x10) >>> 4;
            // A one-bit id size becomes 3 when the stream's ids are 8 bytes wide, and 2 otherwise.
            if (idsize == 1)
                idsize = (stream.getIdSize() == 8) ? 3 : 2;
            boolean longidMask = (mask1 & 2) > 0;
            id = in.readId(idsize, true);
            count = (int) in.readUnsigned(idsize);
            in.setLongIds(longidMask);
            readHeader(in);
            if (visitor != null) visitor.visitCount(this, 0);
        }
        else {
            readObjectArray(visitor, in, true);
        }
    }

    private void readHeader(HeapInput in) throws IOException {
        classDesc = in.lookupClass(getItemType());
        if (classDesc != null) {
            classRef = classDesc.getElementClassId();
        }

        if (in.hasWideIds()) {
            retainedSize = in.getReader().getRemaining() * 4L;
        }
        else {
            // Retained size is the aligned element bytes plus two ids and four bytes, aligned
            // again. Example: 10 int elements with 8-byte ids give alignUp(alignUp(40) + 20).
            retainedSize = ClassRecord.alignUp(ClassRecord.alignUp((long) count * getItemType().getElementSize()) + stream.getIdSize() * 2 + 4);
        }
    }

    private void readObjectArray(FieldVisitor visitor, HeapInput in, boolean hasShort) throws IOException {
        setItemType(ItemType.OBJECT_ARRAY);
        int mask = stream.readUnsignedByte();
        int idsize = (mask & 0xC0) >>> 6;
        int refsize = (mask & 0x30) >>> 4;
        boolean longidMask = (mask & 2) > 0;
        id = in.readId(idsize, true);
        classRef = in.lookupClassById(stream.readId());
        in.setLongIds(longidMask);
        count = stream.readInt();
        if (visitor == null) {
            stream.skipBytes(count * (1 << refsize));
        }
        else {
            // Both branches that need the trailing data jump past the references to read it, then
            // seek back to pos so the references are still visited in order.
            if (in.hasWideIds()) {
                long pos = stream.getPosition();
                stream.skipBytes(count * (1 << refsize));
                retainedSize = stream.getRemaining() * 4L;
                if (hasShort) {
                    elementCount = stream.readInt();
                }
                else {
                    elementCount = count;
                }
                stream.seek(pos);
            }
            else if (hasShort) {
                long pos = stream.getPosition();
                stream.skipBytes(count * (1 << refsize));
                elementCount = stream.readInt();
                stream.seek(pos);
                // Retained size counts elementCount plus two id slots and eight bytes, then aligns
                // the total.
                retainedSize = ClassRecord.alignUp((elementCount + 2) * (long) stream.getIdSize() + 8);
            }
            else {
                elementCount = count;
                retainedSize = ClassRecord.alignUp((elementCount + 2) * (long) stream.getIdSize() + 8);
            }

            visitor.visitCount(this, count);
            for (int i = 0; i < count; i++) {
                long v = in.readId(refsize, false);
                visitor.visitRef(this, v, false, -1);
            }
        }

        // These trailing ints are skipped on every path, because the branches that read them have
        // already seeked back to the start of the references.
        if (in.hasWideIds()) {
            stream.skipBytes(4);
        }
        if (hasShort) {
            stream.skipBytes(4);
        }
    }

    /**
     * Maps the three-bit codes: 0 boolean, 1 char, 2 float, 3 double, 4 byte, 5 short, 6 int and 7
     * long. Any other code throws IOException.
     */
    private static ItemType arrayTypeOf(int header) throws IOException {
        switch (header) {
        case 4: return ItemType.BYTE_ARRAY;
        case 5: return ItemType.SHORT_ARRAY;
        case 6: return ItemType.INT_ARRAY;
        case 7: return ItemType.LONG_ARRAY;
        case 0: return ItemType.BOOLEAN_ARRAY;
        case 1: return ItemType.CHAR_ARRAY;
        case 2: return ItemType.FLOAT_ARRAY;
        case 3: return ItemType.DOUBLE_ARRAY;
        default: throw new IOException("unknown type " + header);
        }
    }

    @Override
    public long findRef(HeapVisitor visitor, int width, long refId) throws IOException {
        return -1;
    }

    @Override
    public char[] readChars(int offset, int length) {
        return null;
    }

    @Override
    public byte[] readBytes(int offset, int length) {
        return null;
    }

    @Override
    protected void readData(PrimitiveReader reader, int headerSize) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasChildren() {
        return false;
    }

    @Override
    public int getLength() {
        if (type == ItemType.OBJECT_ARRAY) return elementCount;
        return super.getLength();
    }
}
