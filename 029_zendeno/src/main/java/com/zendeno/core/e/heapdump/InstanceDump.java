/*
 * Parses a class record from the dump. readRecord reads the record header (the class id, the id,
 * and a pointer count, size and slot count whose presence depends on the analysis flags), records
 * where the body starts, and then either skips the body or hands its references to a visitor.
 * readContent parses the body into the inherited lists: class loader reference, instance size,
 * method entries, field reference entries, the marked flag and the static field values. skipFields
 * walks the same layout without building objects. skipFieldValues must match loadFields byte for
 * byte, since both use marked and the field type to decide whether a value is stored.
 */
package com.zendeno.core.e.heapdump;

import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.ObjectDispatcher;
import com.zendeno.core.engine.ObjectVisitor;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.heap2.ClassDump;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.IndexedRef;
import com.zendeno.core.heap2.MethodDump;

import java.io.IOException;

public class InstanceDump extends ClassDump {

    public InstanceDump() {
        super(null);
    }

    @Override
    public void readRecord(AbstractHeapAnalysis heapAnalysis,
                           AbstractHeapAnalysis.VisitMode scope, ObjectVisitor visitor, boolean useNameMap,
                           ObjectDispatcher.TypeHeader header) throws IOException {
        AbstractBuffer reader = heapAnalysis.getHeapReader();
        classId = heapAnalysis.getAddressForId(reader.readPointer());
        id = reader.readId();
        // From flags 41 on, the pointer count and slot count are present only when the dump's
        // loaded and stored flags are set; older records always carry all three.
        if (heapAnalysis.getAnalysisFlags()>=41) {
            if (heapAnalysis.isLoaded()) pointerCount = heapAnalysis.getHandle(reader.readPointer());
            size = reader.readInt();
            if (heapAnalysis.isStored()) slotCount = reader.readInt();
        }
        else {
            pointerCount = heapAnalysis.getHandle(reader.readPointer());
            size = reader.readInt();
            slotCount = reader.readInt();
        }
        // dataOffset is the start of the body, taken before the body is skipped or visited.
        dataOffset = reader.getPosition();
        loaded = false;
        if (visitor == null) {
            skipFields(reader);
        }
        else {
            visitReferences(reader, visitor);
        }
    }

    private void skipFields(AbstractBuffer reader) throws IOException {
        reader.skipBytes(reader.getIdSize());
        int value = reader.readInt();
        if (value > 0) getClassDesc().setInstanceSize(value);
        // Method entries are skipped as one id each, after the count that precedes them.
        reader.skipBytes(reader.readInt() * reader.getIdSize());
        while (reader.readBoolean()) {
            // Each field reference entry is a true boolean followed by an id and a 4-byte value;
            // false ends the list.
            reader.skipBytes(reader.getIdSize() + 4);
        }
        marked = reader.readBoolean();
        skipFieldValues(reader);
    }

    @Override
    protected void readContent(AbstractBuffer reader, int id) throws IOException {
        // The lists are cleared first so a repeated read does not append to earlier values.
        values.clear();
        fieldRefs.clear();
        methodRefs.clear();
        classLoaderRef.readFrom(reader);
        int instanceSize = reader.readInt();
        if (instanceSize > 0) getClassDesc().setInstanceSize(instanceSize);
        int methodCount = reader.readInt();
        for (int i = 0; i < methodCount; i++) {
            MethodDump entry = new MethodDump();
            entry.readFrom(reader);
            methodRefs.add(entry);
        }
        while (reader.readBoolean()) {
            IndexedRef entry = new IndexedRef();
            entry.readFrom(reader);
            fieldRefs.add(entry);
        }
        marked = reader.readBoolean();
        loadFields(reader);
    }

    protected void loadFields(AbstractBuffer reader) throws IOException {
        for (int i = 0; i < getClassDesc().getStaticFields().size(); i++) {
            FieldInfo fi = getClassDesc().getStaticFields().get(i);
            // Primitive values of an unmarked record are not in the stream, and null keeps values
            // indexed like getStaticFields; for example, fields [int a, Object b] unmarked give
            // [null, id of b].
            if (!marked && !fi.isObjectType()) {
                values.add(null);
            }
            else {
                Object value = fi.readValue(reader);
                // A marked primitive value is always consumed, but it is kept only when the
                // context has primitive data.
                if (fi.isObjectType() || reader.getContext().hasPrimitiveData()) {
                    values.add(value);
                }
                else {
                    values.add(null);
                }
            }
        }
    }

    protected void skipFieldValues(AbstractBuffer reader) throws IOException {
        for (int i = 0; i < getClassDesc().getStaticFields().size(); i++) {
            FieldInfo fi = getClassDesc().getStaticFields().get(i);
            if (marked || fi.isObjectType()) {
                fi.skipValue(reader);
            }
        }
    }
}
