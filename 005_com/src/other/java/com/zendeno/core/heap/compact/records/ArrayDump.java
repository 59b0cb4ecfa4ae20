/*
 * Parses one array record from the compact heap dump format and fills the inherited array fields.
 * read picks the layout from the header size byte. Primitive arrays get their type, id, length and
 * shallow size via readHeader and report no references. Object arrays go through readElements,
 * which passes each element reference to the FieldWriter. The heap reader must sit at the record
 * body, and after read it sits at the next record.
 */
package com.zendeno.core.heap.compact.records;

import com.zendeno.agent.data.DataCursor;
import com.zendeno.core.engine.AbstractObjectReader;
import com.zendeno.core.engine.FieldWriter;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.heap.compact.ReadContext;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapObjectType;

import java.io.IOException;

public class ArrayDump extends ArrayElement {

    /**
     * Set by readElements only when a writer is given; for shallow records it comes from the
     * stream and can differ from elementCount, the number of references stored.
     */
    private int elementCount2;      // array length of an object array

    public ArrayDump() {
        super(null);
        recorded = false;
    }

    @Override
    public void read(HeapAnalysis analysis, HeapAnalysis.ScanMode scanMode, FieldWriter writer, boolean shallow,
                     AbstractObjectReader.Header header) throws IOException {
        ReadContext context = (ReadContext) analysis;
        reader = analysis.getHeapReader();

        // Bit 0x20 marks a primitive array with the type code in bits 2 to 4 and the id size code
        // in bits 0 to 1; for example 0x2d gives type code 3, a double array, and size code 1.
        // Sizes 5 and 7 have this bit clear, so they reach the later branches.
        if ((header.size & 0x20) > 0) {
            setType(arrayTypeOf((header.size & 0x1c) >>> 2));
            int sizeOfId = (header.size & 3);
            objectId = context.readId(sizeOfId, true);
            elementCount = (int)context.readIdOfSize(sizeOfId);
            context.setCompact(false);
            readHeader(context);
            if (writer != null) {
                // Primitive arrays hold no references, so the writer gets a count of zero.
                writer.writeCount(this, 0);
            }
        } else if (header.size == 5) {      // object array
            readElements(writer, context, false);
        } else if (header.size == 7) {      // primitive array with a flags byte
            int flags = reader.readUnsignedByte();
            setType(arrayTypeOf((flags & 0xe0) >>> 5));
            // Bit 4 selects the id size: clear keeps code 0, set picks code 3 with 8-byte pointers
            // and code 2 otherwise.
            int sizeOfId = ((flags & 0x10) >>> 4);
            if (sizeOfId == 1) {
                if (reader.getPointerSize() == 8) {
                    sizeOfId = 3;
                } else {
                    sizeOfId = 2;
                }
            }
            boolean compact = (flags & 2) > 0;
            objectId = context.readId(sizeOfId, true);
            elementCount = (int)context.readIdOfSize(sizeOfId);
            context.setCompact(compact);
            readHeader(context);
            if (writer != null) {
                writer.writeCount(this, 0);
            }
        } else {
            readElements(writer, context, true);
        }
    }

    /**
     * Resolves the class through the array type, then sets the shallow size: a stored value is
     * shifted left by 2, so a stored 6 gives 24; otherwise it is estimated, e.g. 10 ints with
     * 8-byte pointers give align(40) + 16 + 4, aligned again.
     */
    private void readHeader(ReadContext analysis) throws IOException {
        objectRef = analysis.lookupObject(getType());
        if (objectRef != null) {
            classId = objectRef.getClassId();
        }
        if (analysis.shouldReadPrimitiveData()) {
            shallowSize = ((long)analysis.getHeapReader().readUnsignedInt()) << 2;
        } else {
            // The long cast keeps element count times element size from overflowing int.
            shallowSize =
                    ClassInfo.alignToWord(
                        ClassInfo.alignToWord(elementCount * (long)getType().getElementSize()) +
                                reader.getPointerSize() * 2L +
                                4
                    );
        }
    }

    /**
     * Body layout: flags byte, id, class pointer, int count, the references, then a 4-byte shallow
     * size when primitive data is read and a 4-byte array length when shallow is true. Flags bits
     * 6 to 7 give the id size code, bits 4 to 5 the reference size code, bit 1 the compact flag.
     */
    private void readElements(FieldWriter writer, ReadContext context, boolean shallow) throws IOException {
        // read object array
        setType(HeapObjectType.OBJECT_ARRAY);
        int flags = reader.readUnsignedByte();
        int sizeOfId = ((flags & 0xc0) >>> 6);
        int valueSize = ((flags & 0x30) >>> 4);
        boolean compact = (flags & 2) > 0;
        objectId = context.readId(sizeOfId, true);
        classId = context.readObjectRef(reader.readPointer());
        context.setCompact(compact);
        elementCount = reader.readInt();
        if (writer == null) {
            reader.skipBytes((1 << valueSize) * elementCount);
        } else {
            if (context.shouldReadPrimitiveData()) {
                // The shallow size follows the references: read it, then return to the references.
                long pos = reader.getPosition();
                reader.skipBytes((1 << valueSize) * elementCount);
                shallowSize = ((long)reader.readUnsignedInt()) << 2;
                if (shallow) {
                    elementCount2 = reader.readInt();
                } else {
                    elementCount2 = elementCount;
                }
                reader.setPosition(pos);
            } else {
                // The length is peeked past the references and the position restored so the loop
                // still reads references in order; e.g. 3 elements with 8-byte pointers give 48
                // before alignment.
                if (shallow) {
                    long pos = reader.getPosition();
                    reader.skipBytes((1 << valueSize) * elementCount);
                    elementCount2 = reader.readInt();
                    reader.setPosition(pos);
                    shallowSize = ClassInfo.alignToWord((elementCount2 + 2) * (long) reader.getPointerSize() + 8);
                } else {
                    elementCount2 = elementCount;
                    shallowSize = ClassInfo.alignToWord((elementCount2 + 2) * (long) reader.getPointerSize() + 8);
                }
            }
            // The writer gets the number of stored references, not elementCount2.
            writer.writeCount(this, elementCount);
            for (int i = 0 ; i < elementCount ; i++ ) {
                long reference = context.readId(valueSize, false);
                writer.writeValue(this, reference, false, -1);
            }
        }
        // These trailing fields were peeked above or not needed, so skipping them leaves the
        // reader at the next record.
        if (context.shouldReadPrimitiveData()) {
            reader.skipBytes(4);
        }
        if (shallow) {
            reader.skipBytes(4);
        }
    }

    /**
     * Both callers mask exactly three bits, so only codes 0 to 7 arrive here from this class.
     */
    private static HeapObjectType arrayTypeOf(int typeCode) throws IOException {
        switch(typeCode) {
            case 0:
                return HeapObjectType.BOOLEAN_ARRAY;
            case 1:
                return HeapObjectType.CHAR_ARRAY;
            case 2:
                return HeapObjectType.FLOAT_ARRAY;
            case 3:
                return HeapObjectType.DOUBLE_ARRAY;
            case 4:
                return HeapObjectType.BYTE_ARRAY;
            case 5:
                return HeapObjectType.SHORT_ARRAY;
            case 6:
                return HeapObjectType.INT_ARRAY;
            case 7:
                return HeapObjectType.LONG_ARRAY;
            default:
                throw new IOException("unknown type " + typeCode);
        }
    }

    @Override
    public long readElement(DataCursor cursor, int idx, long skip) throws IOException {
        return -1;
    }

    @Override
    public char[] readChars(int count, int offset) {
        return null;
    }

    @Override
    public byte[] readBytes(int count, int offset) {
        return null;
    }

    @Override
    protected void readValues(com.zendeno.core.io.dump.DumpReader input, int elemSize) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isTruncated() {
        return false;
    }

    @Override
    public int getArrayLength() {
        if (type == HeapObjectType.OBJECT_ARRAY) {
            return elementCount2;
        }
        return super.getArrayLength();
    }
}
