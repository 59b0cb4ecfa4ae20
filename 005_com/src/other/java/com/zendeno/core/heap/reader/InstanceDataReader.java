/*
 * Reads an instance record's field values from the dump cursor. Each entry is a size byte, a field
 * index short and a value, and the list ends at a size byte that is not positive. The constructor
 * copies the retained size and class from the ObjectInfo, reads the header, and fills values
 * eagerly through readValues. readFields walks the same encoding again from the cursor's current
 * position, either streaming values into a FieldWriter or skipping them. At id sizes of 20 or
 * more, an entry whose size disagrees with its descriptor, or whose index is out of range, is
 * skipped by its declared size instead of failing.
 */
package com.zendeno.core.heap.reader;

import com.zendeno.core.engine.FieldWriter;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectInfo;
import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.ReferenceValue;
import com.zendeno.core.snapshot.ClassDescLookup;

import java.io.IOException;
import java.util.ArrayList;

public class InstanceDataReader extends ReferenceValue {

    public InstanceDataReader() {
        // Passes a null lookup and sets no class or values.
        super(null);
    }

    public InstanceDataReader(ClassDescLookup access, ObjectInfo item, DumpReader cursor) throws IOException {
        super(access);
        retainedSize = item.getRetainedSize();
        objectClass = item.getObject();
        // When the ObjectInfo has no class, classId keeps its default.
        if(objectClass != null) {
            classId = objectClass.getClassId();
        }
        readHeader(cursor);
        // Both flags are set before readValues; readFields later clears lazy.
        includeAll = true;
        lazy = true;
        readValues(cursor, cursor.getContext().getIdSize());
    }

    @Override
    protected void readFields(FieldWriter writer) throws IOException {
        lazy = false;
        // Records where the field entries begin, before any entry is consumed.
        startPosition = cursor.getPosition();
        final ClassInfo info = getClassInfo();
        ArrayList<FieldDescriptor> fields = info.getAllFields();
        if(writer != null) {
            writer.writeCount(this, -2);
        }
        // fieldSize is a signed byte, so any stored size above 127 reads as negative and also ends
        // the loop.
        for(byte fieldSize = cursor.readByte(); fieldSize > 0; fieldSize = cursor.readByte()) {
            short fieldIndex = cursor.readShort();
            try {
                FieldDescriptor field = fields.get(fieldIndex);
                // If an int field's descriptor gives 4 but the entry says 8, the 8 bytes are
                // skipped and the loop moves on.
                if(cursor.getContext().getIdSize() >= 20 && field.getValueSize(cursor.getIdSize()) != fieldSize) {
                    if(HeapAnalysis.DEBUG_HEAP_DUMP) {
                        System.err.println("error reading item 3: class: " + info.getClassName() + ", index: " + fieldIndex +
                                ", count: " + fields.size() + ", size: " + fieldSize + ", position: " + cursor.getPosition());
                        System.err.println(field);
                    }
                    cursor.skipBytes(fieldSize);
                    continue;
                }
                if(writer == null) {
                    // Even without a writer the value is consumed, which keeps the cursor on the
                    // next entry.
                    field.skipValue(cursor);
                }
                else if(field.isObjectType()) {
                    long objectId = cursor.readHeapId();
                    // The id is already consumed at this point; a mapped index of -1 only
                    // suppresses the write.
                    int index = info.getFieldIndex(fieldIndex);
                    if(index != -1) {
                        // The referent flag is set only for referent fields whose class reference
                        // strength passes isObjectId.
                        writer.writeValue(this, objectId, field.isReferent() && cursor.getContext().isObjectId(
                                info.getReferenceStrength()), index);
                    }
                }
                else writer.writeFields(this, cursor, field, fieldIndex);
            }
            catch(IndexOutOfBoundsException ex) {
                // fields.get throws for an index that is negative or past the end. Below id size
                // 20 the exception is rethrown; otherwise the entry's bytes are skipped.
                if(cursor.getContext().getIdSize() < 20) throw ex;
                if(HeapAnalysis.DEBUG_HEAP_DUMP) {
                    System.err.println("error reading item: class: " + info.getClassName() + ", index: " + fieldIndex +
                            ", count: " + fields.size() + ", size: " + fieldSize + ", position: " + cursor.getPosition());
                }
                cursor.skipBytes(fieldSize);
            }
            catch(RuntimeException ex) {
                // Other runtime failures are logged with the class and index, then rethrown.
                System.err.println("class: " + info.getClassName() + " index: " + fieldIndex);
                throw ex;
            }
        }
    }

    @Override
    protected void readValues(DumpReader source, int idSize) throws IOException {
        ArrayList<FieldDescriptor> fields = getClassInfo().getAllFields();
        for(byte fieldSize = cursor.readByte(); fieldSize > 0; fieldSize = cursor.readByte()) {
            short fieldIndex = cursor.readShort();
            try {
                FieldDescriptor field = fields.get(fieldIndex);
                if(cursor.getContext().getIdSize() >= 20 && field.getValueSize(cursor.getIdSize()) != fieldSize) {
                    if(HeapAnalysis.DEBUG_HEAP_DUMP) {
                        System.err.println("error reading item 4: class: " + getClassInfo().getClassName() + ", index: " + fieldIndex +
                                ", count: " + fields.size() + ", size: " + fieldSize + ", position: " + cursor.getPosition());
                        System.err.println(field);
                    }
                    cursor.skipBytes(fieldSize);
                    continue;
                }
                // The list is padded with 0L up to fieldIndex so that set succeeds. For an empty
                // list and index 3, four zeros are added and then slot 3 is replaced.
                for(int i = values.size(); i < fieldIndex + 1; i++)
                    values.add(Long.valueOf(0L));
                values.set(fieldIndex, field.readValue(source));
            }
            catch(IndexOutOfBoundsException ex) {
                if(cursor.getContext().getIdSize() < 20) throw ex;
                if(HeapAnalysis.DEBUG_HEAP_DUMP) {
                    System.err.println("error reading item 2: class: " + getClassInfo().getClassName() +
                            ", index: " + fieldIndex + ", count: " + fields.size());
                }
                cursor.skipBytes(fieldSize);
            }
        }
        // Every field position ends up with an entry, even for fields absent from the record.
        for(int i = values.size(); i < getClassInfo().getAllFields().size(); i++)
            values.add(Long.valueOf(0L));
    }

}
