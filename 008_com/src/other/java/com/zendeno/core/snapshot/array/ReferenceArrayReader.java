/*
 * Reads instance records stored as a sparse list of fields. Each entry gives a byte size, a short
 * index into getAllInstanceFields and the value, and a non-positive size ends the list. readFields
 * walks the list during the scan, reporting object-typed values to a visitor and skipping the
 * rest. readData walks it again to build values, placing each value at its field index. From
 * header version 20, each entry also carries a varint that is checked against the size. Entries
 * that fail the check, or that name an index outside the field list, are skipped by their byte
 * size instead of aborting the record.
 */
package com.zendeno.core.snapshot.array;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.heap.HeapAccess;
import com.zendeno.core.heap.HeapVisitor;
import com.zendeno.core.model.FieldInfo;
import com.zendeno.core.model.InstanceDump;

import java.io.IOException;
import java.util.ArrayList;

public class ReferenceArrayReader extends InstanceDump {
    public ReferenceArrayReader() {
        super(null, null);
    }

    @Override
    protected void readFields(HeapVisitor heapVisitor) throws IOException {
        dataLoaded = false;
        dataOffset = stream.position();

        ArrayList<FieldInfo> fields = getClassDesc().getAllInstanceFields();

        if (heapVisitor != null) {
            // The visitor is told the count is -2, while the other readers pass a size or -1.
            heapVisitor.begin(this, -2);
        }

        for (;;) {
            byte byteSize = stream.readByte();
            if (byteSize <= 0) {
                break;
            }

            short index = stream.readShort();
            try {
                FieldInfo fieldInfo = fields.get(index);
                // The varint is converted by encodedSize and compared with byteSize. On a
                // mismatch, the byteSize bytes that follow are skipped, so the next entry still
                // starts in the right place.
                if (stream.getHeader().getVersion() >= 20 && fieldInfo.encodedSize(stream.readVarInt()) != byteSize) {
                    if (HeapAccess.debug) {
                        System.err.println("error reading item 3: class: " + getClassDesc().getClassName() + ", index: " + index + ", count: " + fields.size() +
                            ", size: " + byteSize + ", position: " + stream.position());
                        System.err.println(fieldInfo);
                    }
                    stream.skipBytes(byteSize);
                } else {
                    // Only object fields are read as ids, and they are visited with their field
                    // index. Primitive fields, and any field when there is no visitor, are skipped
                    // through FieldInfo.
                    if (heapVisitor != null && fieldInfo.isObjectType()) {
                        heapVisitor.visitValue(this, stream.readVarLong(), fieldInfo.isReferenceTarget(), index);
                    } else {
                        fieldInfo.skipValue(stream);
                    }
                }
            } catch (IndexOutOfBoundsException ex) {
                // From version 20, an index outside the field list is skipped by its byte size,
                // while older versions rethrow.
                if (stream.getHeader().getVersion() >= 20) {
                    if (HeapAccess.debug) {
                        System.err.println("error reading item: class: " + getClassDesc().getClassName() + ", index: " + index + ", count: " + fields.size() +
                            ", size: " + byteSize + ", position: " + stream.position());
                    }
                    stream.skipBytes(byteSize);
                } else {
                    throw ex;
                }
            } catch (RuntimeException ex2) {
                // Any other runtime failure prints the class and index before rethrowing.
                System.err.println("class: " + getClassDesc().getClassName() + " index: " + index);
                throw ex2;
            }
        }
    }

    @Override
    protected void readData(ProfilerDataInput in) throws IOException {
        ArrayList fields = getClassDesc().getAllInstanceFields();
        byte byteSize;
        while ((byteSize = stream.readByte()) > 0) {
            short index = stream.readShort();
            try {
                FieldInfo fieldInfo = (FieldInfo)fields.get(index);
                // This applies the same size check as readFields, and a mismatched entry is
                // skipped without touching values.
                if (stream.getHeader().getVersion() >= 20 && fieldInfo.encodedSize(stream.readVarInt()) != byteSize) {
                    if (HeapAccess.debug) {
                        System.err.println("error reading item 4: class: " + getClassDesc().getClassName() + ", index: " + index + ", count: " + fields.size() +
                            ", size: " + byteSize + ", position: " + stream.position());
                        System.err.println(fieldInfo);
                    }
                    stream.skipBytes(byteSize);
                } else {
                    // values is padded with 0L up to index, so fields may arrive out of order or
                    // with gaps. For example, with size 1 and index 3, three 0L entries are added
                    // and then slot 3 is overwritten.
                    for (int i = values.size(); i < index + 1; i++) {
                        values.add(0L);
                    }
                    Object value = fieldInfo.readValue(in);
                    values.set(index, value);
                }
            } catch (IndexOutOfBoundsException ex) {
                if (stream.getHeader().getVersion() >= 20) {
                    if (HeapAccess.debug) {
                        System.err.println("error reading item 2: class: " + getClassDesc().getClassName() + ", index: " + index + ", count: " + fields.size());
                    }
                    stream.skipBytes(byteSize);
                } else {
                    throw ex;
                }
            }
        }

        // pad the values up to the number of instance fields
        for (int i = values.size(); i < getClassDesc().getAllInstanceFields().size(); i++) {
            // Fields absent from the record default to 0L, whether they are primitive or
            // object-typed.
            values.add(0L);
        }
    }
}
