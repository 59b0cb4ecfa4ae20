/*
 * Reads one array record from the object store of a PhdHeapSnapshot. The header's kind code picks
 * one of three layouts: a packed primitive form, a primitive form with a flags byte, or an object
 * array. For primitive arrays, loadValues decodes the id, length and element type, and
 * resolveClass then looks up the class data and computes the shallow size. Object arrays instead
 * report each element reference to the ObjectSink, or skip the references when there is no sink,
 * so the stream still ends after the record.
 */
package com.zendeno.core.analysis.heapdump2.record;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectHeader;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.heapdump2.PhdHeapSnapshot;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapItemType;

import java.io.IOException;

public class ArrayRecord extends ArrayElement {

    /**
     * Length that getLength reports for object arrays; it is set only when readObjectArray runs
     * with a sink, and otherwise stays 0.
     */
    private int elementCount;

    /**
     * Starts with loaded false and no id, type or length; loadValues fills these from the store.
     */
    public ArrayRecord() {
        super(null, null);
        this.loaded = false;
    }

    @Override
    public void loadValues(HeapAnalysis snapshot, ObjectSink refs, boolean truncatable, ObjectHeader header) throws IOException {
        // The layout is chosen from the kind code alone; the truncatable argument is not consulted
        // here.
        PhdHeapSnapshot store = (PhdHeapSnapshot) snapshot;
        this.stream = snapshot.getObjectStore();
        // primitive array whose element type and size code are packed into the tag
        if ((header.kindCode & 0x20) > 0) {
            // Example: kind code 0x34 gives type code 0x14 >>> 2 = 5, which is SHORT_ARRAY, and
            // size code 0x34 & 3 = 0; the same size code is used to read both the id and the
            // length.
            setType(toArrayType((header.kindCode & 0x1c) >>> 2));
            int referenceSize = header.kindCode & 3;
            this.id = store.loadHeapItem(referenceSize, true);
            this.totalCount = (int) store.getSerializedItem(referenceSize);
            store.skipReference(false);
            resolveClass(store);
            if (refs != null) {
                refs.onReference(this, 0);
            }
        } else if (header.kindCode == 0x05) {
            // Kind 0x05 is an object array with no trailing length field.
            readObjectArray(refs, store, false);
        } else if (header.kindCode == 0x07) {
            // Kind 0x07 carries a flags byte: the element type is in the top three bits, bit 0x10
            // selects a wider id and length code (3 with 8-byte ids, otherwise 2), and bit 0x02 is
            // passed to skipReference.
            int flags = stream.readUnsignedByte();
            setType(toArrayType((flags & 0xe0) >>> 5));
            int referenceSize = (flags & 0x10) >>> 4;
            if (referenceSize == 1) {
                if (stream.getIdSize() == 8) {
                    referenceSize = 3;
                } else {
                    referenceSize = 2;
                }
            }
            boolean resolved = (flags & 2) > 0;
            this.id = store.loadHeapItem(referenceSize, true);
            this.totalCount = (int) store.getSerializedItem(referenceSize);
            store.skipReference(resolved);
            resolveClass(store);
            if (refs != null) {
                refs.onReference(this, 0);
            }
        } else {
            // Any other kind code is an object array followed by a 4-byte stored length.
            readObjectArray(refs, store, true);
        }
    }

    /**
     * Finds class data keyed by the array type, then sets shallowSize to the element bytes plus
     * two ids plus four bytes, word-aligning both the inner and the outer sum. For three ints with
     * 8-byte ids this is alignToWord(alignToWord(12) + 20).
     */
    private void resolveClass(PhdHeapSnapshot store) {
        classData = store.findByKey(getKind());
        if (classData != null) {
            classId = classData.getClassId();
        }
        shallowSize = HeapClassData.alignToWord(HeapClassData.alignToWord(totalCount * getKind().getElementSize()) + 2 * stream.getIdSize() + 4);
    }

    /**
     * In the flags byte, the top two bits are the size code for the array's own id, bits 4-5 are
     * the size code of each element reference, and bit 1 is passed to skipReference. The skip of
     * (1 << idSize) bytes per element must match what loadHeapItem reads for that code, or the
     * stream position drifts.
     */
    private void readObjectArray(ObjectSink refs, PhdHeapSnapshot store, boolean truncatable) throws IOException {
        setType(HeapItemType.OBJECT_ARRAY);
        int flags = stream.readUnsignedByte();
        int componentTypeSize = (flags & 0xc0) >>> 6;
        int idSize = (flags & 0x30) >>> 4;
        boolean resolved = (flags & 2) > 0;
        id = store.loadHeapItem(componentTypeSize, true);
        this.classId = store.readOffset(stream.readId());
        store.skipReference(resolved);
        this.totalCount = stream.readInt();
        if (refs == null) {
            // Without a sink the references are skipped so the stream still ends at the next
            // record.
            stream.skipBytes((1 << idSize) * totalCount);
        } else {
            if (truncatable) {
                // the stored length follows the references
                long pos = stream.getPosition();
                stream.skipBytes((1 << idSize) * totalCount);
                elementCount = stream.readInt();
                // Seeking back to the first reference lets the loop below read the references; the
                // length read here is kept only in elementCount.
                stream.seek(pos);
            } else {
                elementCount = totalCount;
            }
            // The shallow size is computed from elementCount, the stored length, not from
            // totalCount, the number of references read.
            shallowSize = HeapClassData.alignToWord((2 + elementCount) * stream.getIdSize() + 8);
            // The sink first receives the reference count, then each element id in stream order
            // with position -1.
            refs.onReference(this, totalCount);
            for (int i = 0; i < totalCount; i++) {
                refs.onObject(this, store.loadHeapItem(idSize, false), false, -1);
            }
        }
        // Both branches leave the stream at the stored length; skipping its four bytes moves it to
        // the next record.
        if (truncatable) {
            stream.skipBytes(4);
        }
    }

    private static HeapItemType toArrayType(int i) throws IOException {
        switch (i) {
            case 0:
                return HeapItemType.BOOLEAN_ARRAY;
            case 1:
                return HeapItemType.CHAR_ARRAY;
            case 2:
                return HeapItemType.FLOAT_ARRAY;
            case 3:
                return HeapItemType.DOUBLE_ARRAY;
            case 4:
                return HeapItemType.BYTE_ARRAY;
            case 5:
                return HeapItemType.SHORT_ARRAY;
            case 6:
                return HeapItemType.INT_ARRAY;
            case 7:
                return HeapItemType.LONG_ARRAY;
            default:
                throw new IOException("unknown type " + i);
        }
    }

    /**
     * Value reads, character views and the DataReader body are not supported for this record type:
     * readValue returns -1, toChars returns null and readBody throws.
     */
    @Override
    public long readValue(DataWriter writer, int count, long byteOffset) throws IOException {
        return -1;
    }

    @Override
    public char[] toChars(int offset, int length) {
        return null;
    }

    @Override
    protected void readBody(DataReader in, int keyOffset) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isTruncated() {
        return false;
    }

    /**
     * Object arrays report the length taken in readObjectArray; primitive arrays fall back to the
     * superclass length.
     */
    @Override
    public int getLength() {
        return type == HeapItemType.OBJECT_ARRAY ? elementCount : super.getLength();
    }
}
