/*
 * Decodes one array record from a PHD heap dump stream. The record is either a short or long
 * primitive-array form, or an object array with or without a trailing element count. readRecord
 * picks the encoding from the tag code the dispatcher already read. It advances the snapshot's
 * shared address cursor to get the array id, then fills in type, length, class and size. Object
 * arrays decode each reference through the snapshot and hand it to the visitor; primitive arrays
 * report no references, and the element accessors here return nothing.
 */
package com.zendeno.core.engine.phd.records;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.ObjectDispatcher;
import com.zendeno.core.engine.ObjectVisitor;
import com.zendeno.core.heap.phd.PhdHeapSnapshot;
import com.zendeno.core.heap2.ArrayElement;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.storage.buffer.AbstractBuffer;

import java.io.IOException;

public class PhdArrayRecord extends ArrayElement {
    /**
     * Element count that getLengthAlt reports for object arrays: the int stored after the
     * references for tag 0x08 records, otherwise the number of references.
     */
    private int elementCount;

    public PhdArrayRecord() {
        super(null);
        this.marked = false;
    }

    @Override
    public void readRecord(AbstractHeapAnalysis analysis, AbstractHeapAnalysis.VisitMode type, ObjectVisitor fork, boolean isSnapshot, ObjectDispatcher.TypeHeader readerTag) throws IOException {
        PhdHeapSnapshot phdSnapshot = (PhdHeapSnapshot) analysis;
        AbstractBuffer heapReader = analysis.getHeapReader();
        
        // Short primitive form (tag bit 5): bits 2-4 give the element type and bits 0-1 the byte
        // width (1, 2, 4 or 8) used for both the id delta and the length. Example: tag 0x2D gives
        // type 3, DOUBLE_ARRAY, and width index 1, two-byte values.
        if ((readerTag.typeCode & 0x20) > 0) {
            setType(primitiveArrayType((readerTag.typeCode & 0x1c) >>> 2));
            int valueIndex = readerTag.typeCode & 3;
            id = phdSnapshot.advanceAddress(valueIndex, true);
            length = (int) phdSnapshot.readValue(valueIndex);                
            phdSnapshot.skipIdPadding(false);

            readArrayHeader(phdSnapshot, heapReader);
            
            // Primitive arrays hold no references, so the visitor is given a count of zero.
            if (fork != null) {
                fork.writeCount(this, 0);
            }
        } else if (readerTag.typeCode == 0x05) {
            readObjectArray(fork, phdSnapshot, heapReader, false);
        } else if (readerTag.typeCode == 0x07) {
            // Long primitive form: an attribute byte follows with the element type in bits 5-7, a
            // width flag in bit 4 and a padding flag in bit 1.
            int attributes = heapReader.readUnsignedByte();
            setType(primitiveArrayType((attributes & 0xe0) >>> 5));
            // Width flag 0 reads one-byte values; flag 1 reads eight bytes when pointers are 8
            // bytes and four bytes otherwise.
            int valueIndex = (attributes & 0x10) >>> 4;
            if (valueIndex == 1) {
                if (heapReader.getPointerSize() == 8) {
                    valueIndex = 3;
                } else {
                    valueIndex = 2;
                }
            }
            boolean padded = (attributes & 0x2) > 0;
            id = phdSnapshot.advanceAddress(valueIndex, true);
            length = (int) phdSnapshot.readValue(valueIndex);                
            phdSnapshot.skipIdPadding(padded);
            
            readArrayHeader(phdSnapshot, heapReader);
            
            if (fork != null) {
                fork.writeCount(this, 0);
            }
        } else {
            readObjectArray(fork, phdSnapshot, heapReader, true);
        }
    }

    /**
     * Looks up the class registered for the array type, which is null until the snapshot has built
     * its by-type index. It then sets size: version 6 and later store it as an unsigned count of
     * 4-byte units, and older versions derive it from length, element size, two pointers and 4
     * bytes, rounding each step to 8. Example: an int array of 10 with 8-byte pointers gives 40,
     * then 40 + 16 + 4 = 60, rounded to 64.
     */
    private void readArrayHeader(PhdHeapSnapshot phdSnapshot, AbstractBuffer heapReader) throws IOException {
        classDesc = phdSnapshot.lookupRecord(getType());
        if (classDesc != null) {
            classId = classDesc.getClassId();
        }

        if (phdSnapshot.isVersion6OrLater()) {
            size = phdSnapshot.getHeapReader().readUnsignedInt() * 4L;
        } else {
            size = ClassRecord.alignTo8(ClassRecord.alignTo8((long) length * getType().getElementSize()) + heapReader.getPointerSize() * 2L + 4L);
        }
    }

    /**
     * Reads an object array: attribute byte (bits 6-7 id delta width, bits 4-5 reference width,
     * bit 1 padding), id, element class pointer, padding, int length, then length references of 1
     * << loopIndex bytes. These are followed by a size in version 6 and later and, when hasSize,
     * an element count.
     */
    private void readObjectArray(ObjectVisitor fork, PhdHeapSnapshot phdSnapshot, AbstractBuffer heapReader, boolean hasSize) throws IOException {
        setType(HeapItemType.OBJECT_ARRAY);
        int attributes = heapReader.readUnsignedByte();
        int valueIndex = (attributes & 0xc0) >>> 6;
        int loopIndex = (attributes & 0x30) >>> 4;
        boolean padded = (attributes & 0x2) > 0;
         id = phdSnapshot.advanceAddress(valueIndex, true);
        // The element class pointer is replaced by the id of a synthetic array class the snapshot
        // creates on first use, or by 0 when the pointer names no class of this reader.
        classId = phdSnapshot.resolveArrayClass(heapReader.readPointer());
        phdSnapshot.skipIdPadding(padded);
        length = heapReader.readInt();
        // Without a visitor the references are only skipped, and size and elementCount are not set
        // on this path.
        if (fork == null) {
            heapReader.skipBytes((1 << loopIndex) * length);
        } else {
            if (phdSnapshot.isVersion6OrLater()) {
                // Size and count follow the references, so the reader jumps past them, reads the
                // trailing values and returns to the saved position; this sets size and
                // elementCount before the visitor sees the record.
                long pos = heapReader.getPosition();
                heapReader.skipBytes((1 << loopIndex) * length);

                size = heapReader.readUnsignedInt() * 4L;
                if (hasSize) {
                    elementCount = heapReader.readInt();
                } else {
                    elementCount = length;
                }
                
                heapReader.setPosition(pos);
            } else if (hasSize) {
                long pos = heapReader.getPosition();
                heapReader.skipBytes((1 << loopIndex) * length);
                elementCount = heapReader.readInt();
                heapReader.setPosition(pos);

                // Older versions store no size, so it is derived from the element count plus two
                // pointer slots and 8 bytes, rounded to 8. Example: 3 elements with 4-byte
                // pointers give 5 * 4 + 8 = 28, rounded to 32.
                size = ClassRecord.alignTo8((long) (elementCount + 2) * heapReader.getPointerSize() + 8L);
            } else {
                elementCount = length;
                size = ClassRecord.alignTo8((long) (elementCount + 2) * heapReader.getPointerSize() + 8L);
            }
            
            fork.writeCount(this, length);
            for (int j = 0; j < length; j++) {
                // References pass useRecent false, so they are decoded relative to the array id
                // just set without moving the address cursor.
                long referent = phdSnapshot.advanceAddress(loopIndex, false);
                fork.writeValue(this, referent, false, -1);
            }
        }
        
        // skip size (version 6 and later)
        if (phdSnapshot.isVersion6OrLater()) {
            heapReader.skipBytes(4);
        }
        
        // skip element count
        if (hasSize) {
            heapReader.skipBytes(4);
        }
    }

    /**
     * Maps the 3-bit element type code used by both primitive forms to a heap item type; a code
     * outside 0-7 throws an IOException.
     */
    private static HeapItemType primitiveArrayType(int type) throws IOException {
        HeapItemType heapItemType;
        switch (type) {
        case 0:
            heapItemType = HeapItemType.BOOLEAN_ARRAY;
            break;
        case 1:
            heapItemType = HeapItemType.CHAR_ARRAY;
            break;
        case 2:
            heapItemType = HeapItemType.FLOAT_ARRAY;
            break;
        case 3:
            heapItemType = HeapItemType.DOUBLE_ARRAY;
            break;
        case 4:
            heapItemType = HeapItemType.BYTE_ARRAY;
            break;
        case 5:
            heapItemType = HeapItemType.SHORT_ARRAY;
            break;
        case 6:
            heapItemType = HeapItemType.INT_ARRAY;
            break;
        case 7:
            heapItemType = HeapItemType.LONG_ARRAY;
            break;
        default:
            throw new IOException("unknown type "+type);
        }
        return heapItemType;
    }

    /**
     * This record keeps no element content, so writeElements returns -1, the char and byte readers
     * return null and readContent throws.
     */
    @Override
    public long writeElements(AbstractBuffer heapReader, AgentDataOutput output, int maxLen, long id) throws IOException {
        return -1;
    }

    @Override
    public char[] readChars(AbstractBuffer heapReader, int offset, int maxLen) {
        return null;
    }

    @Override
    public byte[] readBytes(AbstractBuffer heapReader, int maxLen) {
        return null;
    }

    @Override
    protected void readContent(AbstractBuffer heapReader, int maxLen) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isLarge() {
        return false;
    }

    /**
     * Object arrays report the element count captured in readObjectArray; other arrays use the
     * inherited length.
     */
    @Override
    public int getLengthAlt() {
        if (type == HeapItemType.OBJECT_ARRAY) {
            return elementCount; 
        }
        return super.getLengthAlt();
    }
}
