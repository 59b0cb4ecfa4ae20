/*
 * Reads a class-like entry from the object store. load consumes the fixed header fields and then
 * either skips the rest or hands it to the reference collector. skipHeader and readPayload walk
 * the same layout: a class loader id, a field count, interface ids, flagged constant entries and a
 * data flag, followed by field values.
 */
package com.zendeno.core.dump;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectHeader;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.model.ClassDump;
import com.zendeno.core.model.ConstantReference;
import com.zendeno.core.model.DefaultNode;
import com.zendeno.core.model.HeapFieldDescriptor;

import java.io.IOException;

public class ObjectDump extends ClassDump {

    public ObjectDump() {
        super(null);
    }

    @Override
    public void load(HeapAnalysis analysis, ObjectSink referenceCollector, boolean withLocation, ObjectHeader oh) throws IOException {
        reader = analysis.getObjectStore();
        classId = analysis.mapAddress(reader.readLong());
        dumpIndex = reader.readLong();
        objectId = reader.readLong();
        shallowSize = reader.readInt();
        allocationTime = reader.readInt();
        dumpOffset = reader.getPosition();
        resolved = false;

        // Without a collector the entry is only skipped, leaving the reader at the next entry.
        if (referenceCollector == null) {
            skipHeader();
        } else {
            visitReferences(referenceCollector);
        }
    }

    private void skipHeader() throws IOException {
        // Skips the class loader id that readPayload reads into classLoaderRef.
        reader.skipBytes(reader.getIdSize());
        int descCount = reader.readInt();
        // A positive field count pre-sizes the class info.
        if (descCount > 0) getClassInfo().reserve(descCount);
        descCount = reader.readInt();
        reader.skipBytes(descCount * reader.getIdSize());
        // each entry: id followed by an int
        while (reader.readBoolean()) {
            reader.skipBytes(reader.getIdSize() + 4);
        }
        withData = reader.readBoolean();
        skipValues();
    }

    @Override
    protected void readPayload(DataReader in, int skipPointer) throws IOException {
        // The lists are cleared so that a repeated read does not append to earlier contents.
        elements.clear();
        constantRefs.clear();
        interfaceRefs.clear();
        classLoaderRef.readFields(in, skipPointer);
        int descCount = reader.readInt();
        if (descCount > 0) getClassInfo().reserve(descCount);
        descCount = reader.readInt();
        for (int i = 0; i < descCount; i++) {
            DefaultNode ref = new DefaultNode();
            ref.readFields(in, skipPointer);
            interfaceRefs.add(ref);
        }
        while (reader.readBoolean()) {
            ConstantReference ref = new ConstantReference();
            ref.readFields(in, skipPointer);
            constantRefs.add(ref);
        }
        withData = reader.readBoolean();
        describeClass();
    }

    protected void describeClass() throws IOException {
        for (int i = 0; i < getClassInfo().getFields().size(); i++) {
            HeapFieldDescriptor desc = (HeapFieldDescriptor) getClassInfo().getFields().get(i);
            // Object fields are always read, and other fields only when the data flag is set. A
            // non-object value is kept only for an eager owner. Every field adds one element, so
            // element i matches field i.
            if (withData || desc.isObjectType()) {
                Object value = desc.readValue(reader);
                if (desc.isObjectType() || reader.getOwner().isEager()) {
                    elements.add(value);
                } else {
                    elements.add(null);
                }
            } else {
                elements.add(null);
            }
        }
    }

    protected void skipValues() throws IOException {
        for (int i = 0; i < getClassInfo().getFields().size(); i++) {
            HeapFieldDescriptor desc = (HeapFieldDescriptor) getClassInfo().getFields().get(i);
            // Uses the same test as describeClass, so skipping consumes exactly the bytes that
            // reading would.
            if (withData || desc.isObjectType()) {
                desc.skipValue(reader);
            }
        }
    }
}
