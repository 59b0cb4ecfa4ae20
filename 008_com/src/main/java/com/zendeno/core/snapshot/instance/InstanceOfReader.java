/*
 * Handles instance records. readFields runs during a heap scan: it either skips the reference
 * block or reports each reference to a visitor, and then skips the primitive values. readData
 * later builds values with one entry per instance field. dataOffset is recorded at the start of
 * readFields so the fields can be read again on demand.
 */
package com.zendeno.core.snapshot.instance;

import com.zendeno.core.primitives.LongKeyedMap;
import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.heap.HeapVisitor;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.FieldInfo;
import com.zendeno.core.model.InstanceDump;

import java.io.IOException;
import java.util.ArrayList;

public class InstanceOfReader extends InstanceDump {
    public InstanceOfReader(LongKeyedMap<CallNodeData> idNameMap) {
        super(idNameMap, null);
    }

    public InstanceOfReader() {
        this(null);
    }

    @Override
    protected void readFields(HeapVisitor heapVisitor) throws IOException {
        dataLoaded = false;
        dataOffset = stream.position();
        // size is the number of stored references.
        int size = stream.readInt();
        
        if (heapVisitor == null) {
            // Without a visitor, the whole reference block is skipped as size entries of one
            // varint width.
            stream.skipBytes(stream.readVarInt() * size);
        } else {
            heapVisitor.begin(this, size);
            int index = 0;
            for (FieldInfo fieldInfo : getClassDesc().getAllInstanceFields()) {
                // References are matched to the object-typed fields in declaration order, each
                // carrying its field's isReferenceTarget flag. index stops at size when there are
                // fewer references than object fields.
                if (fieldInfo.isObjectType() && index < size) {
                    index++;
                    long id = stream.readVarLong();
                    heapVisitor.visitValue(this, id, fieldInfo.isReferenceTarget(), -1);
                }
            }
            // References beyond the matched fields are still visited, with the target flag false.
            // For example, size 5 with 3 object fields reports 3 matched references and 2 extra
            // ones.
            for (int i = 0; i < size - index; i++) {
                heapVisitor.visitValue(this, stream.readVarLong(), false, -1);
            }
        }

        // Primitive values are present only when the flag is set, and they are skipped field by
        // field because their widths differ.
        valuesPresent = stream.readBoolean();
        if (valuesPresent) {
            ArrayList fields = getClassDesc().getAllInstanceFields();
            for (int j = 0; j < fields.size(); j++) {
                FieldInfo fieldInfo = (FieldInfo)fields.get(j);
                if (!fieldInfo.isObjectType()) {
                    fieldInfo.skipValue(stream);
                }
            }
        }
    }

    @Override
    protected void readData(ProfilerDataInput in) throws IOException {
        int referenceCount = in.readInt();
        // Ids are read first, then handed out in order to the object-typed fields.
        Long[] ids = new Long[referenceCount];
        for (int i = 0; i < referenceCount; i++) {
            Long id = in.readVarLong();
            ids[i] = id;
        }
        valuesPresent = in.readBoolean();
        int index = 0;
        // Object fields take the next id, and primitive fields take a read value, or null when no
        // values were stored.
        for (FieldInfo fieldInfo : getClassDesc().getAllInstanceFields()) {
            if (fieldInfo.isObjectType()) {
                values.add(ids[index++]);
            } else {
                if (valuesPresent) {
                    Object value = fieldInfo.readValue(in);
                    values.add(value);
                } else {
                    values.add(null);
                }
            }
        }
    }
}
