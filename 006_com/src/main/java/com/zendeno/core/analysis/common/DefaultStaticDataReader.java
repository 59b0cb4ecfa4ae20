package com.zendeno.core.analysis.common;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectHeader;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.model.ClassDump;
import com.zendeno.core.model.ConstantReference;
import com.zendeno.core.model.DefaultNode;
import com.zendeno.core.model.HeapFieldDescriptor;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Class record of the object store. After the common header (class address, id, object id,
 * shallow size, allocation time) the body holds the class loader id, the instance size, the
 * interface ids, the constant entries, the value flag and the static field values; it is read
 * later from dumpOffset.
 */
public class DefaultStaticDataReader extends ClassDump {

    public DefaultStaticDataReader() {
        super(null);
    }

    @Override
    public void loadValues(HeapAnalysis analysis, ObjectSink sink, boolean scan, ObjectHeader header) throws IOException {
        stream = analysis.getObjectStore();
        classId = analysis.mapAddress(stream.readCompactLong());
        id = stream.readCompactLong();
        retainedSizeValue = stream.readCompactLong();
        shallowSize = stream.readInt();
        allocationTime = stream.readInt();
        // The body is read again from here; loaded = false marks the values as not yet read.
        dumpOffset = stream.getPosition();
        loaded = false;
        if (sink == null) {
            skipBody();
        } else {
            // Reading the references consumes the body, so the stream ends past this record too.
            visitReferences(sink);
        }
    }

    /**
     * Must consume the same bytes in the same order as readBody: loader id, instance size,
     * interface ids, constant entries, value flag, then the static values.
     */
    private void skipBody() throws IOException {
        stream.skipBytes(stream.getIdSize());
        int instanceSize = stream.readInt();
        // Only a positive size overrides the instance size of the class.
        if (instanceSize > 0) {
            getClassInfo().setInstanceSize(instanceSize);
        }
        stream.skipBytes(stream.readInt() * stream.getIdSize());
        // Each constant entry is one id plus an int; the list ends at a false flag.
        while (stream.readBoolean()) {
            stream.skipBytes(stream.getIdSize() + 4);
        }
        marked = stream.readBoolean();
        skipStaticFields();
    }

    @Override
    protected void readBody(DataReader reader, int version) throws IOException {
        // The lists are cleared so that reading the record again does not duplicate entries.
        references.clear();
        constantRefs.clear();
        interfaceRefs.clear();
        classLoaderRef.readFields(reader, version);
        int instanceSize = reader.readInt();
        if (instanceSize > 0) {
            getClassInfo().setInstanceSize(instanceSize);
        }
        int interfaceCount = reader.readInt();
        for (int i = 0; i < interfaceCount; i++) {
            DefaultNode interfaceRef = new DefaultNode();
            interfaceRef.readFields(reader, version);
            interfaceRefs.add(interfaceRef);
        }
        while (reader.readBoolean()) {
            ConstantReference constantRef = new ConstantReference();
            constantRef.readFields(reader, version);
            constantRefs.add(constantRef);
        }
        marked = reader.readBoolean();
        readStaticFields();
    }

    /**
     * One value per static field. Unmarked primitive statics are absent from the stream; the null
     * placeholder keeps the values aligned with the static field indices.
     */
    protected void readStaticFields() throws IOException {
        ArrayList fields = getClassInfo().getStaticFields();
        for (int i = 0; i < fields.size(); i++) {
            HeapFieldDescriptor fd = (HeapFieldDescriptor) fields.get(i);
            if (!marked && !fd.isObjectType()) {
                references.add(null);
            } else {
                Object value = fd.readValue(stream);
                // Primitive values are always consumed but kept only for an eager analysis.
                if (fd.isObjectType() || stream.getAnalysis().isEager()) {
                    references.add(value);
                } else {
                    references.add(null);
                }
            }
        }
    }

    /**
     * Must match the presence rule of readStaticFields, or the stream falls out of alignment.
     */
    protected void skipStaticFields() throws IOException {
        ArrayList fields = getClassInfo().getStaticFields();
        for (int i = 0; i < fields.size(); i++) {
            HeapFieldDescriptor fd = (HeapFieldDescriptor) fields.get(i);
            if (marked || fd.isObjectType()) {
                fd.skipValue(stream);
            }
        }
    }
}
