/*
 * Reads an instance record whose field layout comes from its class descriptor. dumpTo reads the
 * header and shallow size, readFields skips the field bytes or reports reference fields to a
 * visitor, and readData decodes each instance field value into values.
 */
package com.zendeno.core.heap.hprof.records;

import com.zendeno.core.primitives.LongKeyedMap;
import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.heap.HeapAccess;
import com.zendeno.core.heap.HeapVisitor;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.FieldInfo;
import com.zendeno.core.model.InstanceDump;

import java.io.IOException;

public class InstanceRecord extends InstanceDump {

    public InstanceRecord(LongKeyedMap<CallNodeData> classMap) {
        super(classMap, null);
    }

    public InstanceRecord() {
        this(null);
    }

    @Override
    public void dumpTo(HeapAccess snapshot,HeapVisitor writer, boolean resolveRefs) throws IOException {
		this.stream = snapshot.getReader();
		address = stream.readId();
        stream.skipBytes(4); // stack trace serial
        // The first id stays raw as address; the second, passed through the snapshot's id
        // transform, becomes id.
        id = snapshot.transformId(stream.readId());
		shallowSize = getClassDesc().getInstanceSize();
		readFields(writer);
	}

    @Override
	protected void readFields(HeapVisitor writer) throws IOException {
        needsResolve = false;

        // Points at the 4-byte data length that precedes the field bytes.
        dataOffset = stream.position();

        if (writer == null) {
            int length = stream.readInt();
            stream.skipBytes(length);
        }
        else {
            stream.skipBytes(4);

            writer.visitStart(this, getClassDesc().getFieldsDataSize());
            // getInstanceFields must list fields in their byte order in the record; non-reference
            // values are read only to advance the stream.
            for (FieldInfo field : getClassDesc().getInstanceFields()) {
                if (field.isReferenceType()) {
                    writer.visitElement(this, stream.readId(), field.isReferenceValue(), -1);
                }
                else {
                    field.readFrom(stream);
                }
            }
        }
    }

    @Override
    protected void readData(ProfilerDataInput input) throws IOException {
        stream.skipBytes(4);

        for (FieldInfo field : getClassDesc().getInstanceFields()) {
            Object o = field.readValue(input);
            values.add(o);
        }
    }
}
