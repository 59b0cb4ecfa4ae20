/*
 * Reads a class record from the snapshot stream. dumpTo parses the header values, then either
 * skips the record body or walks it with a visitor, and it records dataOffset so the body can be
 * parsed later on demand. readData builds three lists from the given input: the static field
 * values, the field references and the interface references, with the loader reference read
 * between them. It clears those lists first, so repeated loads do not accumulate entries.
 * skipSections must consume the body byte for byte, or the following record is misread.
 */
package com.zendeno.core.snapshot.instance;

import com.zendeno.core.primitives.LongKeyedMap;
import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.heap.HeapAccess;
import com.zendeno.core.heap.HeapVisitor;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.FieldInfo;
import com.zendeno.core.model.FlaggedItem;
import com.zendeno.core.model.InterfaceRef;

import java.io.IOException;

public class ClassInstanceReader extends ClassInfo {
    public ClassInstanceReader(LongKeyedMap<CallNodeData> idNameMap) {
        super(idNameMap);
    }

    public ClassInstanceReader() {
        this(null);
    }

    @Override
    public void dumpTo(HeapAccess heapAccess, HeapVisitor heapVisitor, boolean rrg) throws IOException {
        // The stream is kept in a field because readPrimaryFields and skipSections read from it,
        // so it must be set before either runs.
        stream = heapAccess.getStream();
        // Only the object id goes through resolveId, while classId is kept as stored.
        objectId = heapAccess.resolveId(stream.readVarLong());
        classId = stream.readVarLong();
        totalSize = stream.readVarLong();
        shallowSize = stream.readInt();
        instanceCount = stream.readInt();
        // The offset is taken after the five header values, so a later load can seek straight to
        // the body. dataLoaded is false until that body is parsed.
        dataOffset = stream.position();
        dataLoaded = false;

        // Without a visitor, the body is skipped so the stream ends at the start of the next
        // record.
        if (heapVisitor == null) {
            skipSections();
        } else {
            visitReferences(heapVisitor);
        }
    }

    /**
     * Skips the body sections in file order, each sized from its own prefix.
     */
    private void skipSections() throws IOException {
        readPrimaryFields();

        int size = stream.readInt();
        int width = stream.readVarInt();
        // Each entry here takes its width plus 4 bytes. For example, 3 entries of width 8 skip 36
        // bytes.
        stream.skipBytes(size * (width + 4));

        // This section is a single length-prefixed block skipped in one step.
        stream.skipBytes(stream.readVarInt());

        size = stream.readInt();
        // The last section is size entries of one shared varint width.
        stream.skipBytes(size * stream.readVarInt());
    }

    /**
     * The fixed-width id block is skipped first. Primitive static values follow only when the
     * stored flag is true, and that flag is kept in valuesPresent.
     */
    private void readPrimaryFields() throws IOException {
        int size = stream.readInt();
        int width = stream.readVarInt();
        stream.skipBytes(size * width);
        valuesPresent = stream.readBoolean();
        if (valuesPresent) {
            // Primitive widths vary by field, so each value is skipped through its FieldInfo
            // rather than by a byte count.
            for (FieldInfo fieldInfo : getClassDesc().getStaticFields()) {
                if (!fieldInfo.isObjectType()) {
                    fieldInfo.skipValue(stream);
                }
            }
        }
    }

    @Override
    protected void readData(ProfilerDataInput in) throws IOException {
        values.clear();
        fieldRefs.clear();
        interfaceRefs.clear();

        // The reads must stay in this order because each section starts where the previous one
        // ends.
        readIds(in);
        readInstanceFields(in);
        loaderRef.readFrom(in);
        readStaticFields(in);
    }

    private void readStaticFields(ProfilerDataInput in) throws IOException {
        int referenceCount = in.readInt();
        for (int i = 0; i < referenceCount; i++) {
            InterfaceRef reference = new InterfaceRef();
            reference.readFrom(in);
            interfaceRefs.add(reference);
        }
    }

    private void readInstanceFields(ProfilerDataInput in) throws IOException {
        int referenceCount = in.readInt();
        for (int i = 0; i < referenceCount; i++) {
            FlaggedItem fieldRef = new FlaggedItem();
            fieldRef.read(in);
            fieldRefs.add(fieldRef);
        }
    }

    private void readIds(ProfilerDataInput in) throws IOException {
        int referenceCount = in.readInt();
        // Ids are consumed in order by the object-typed static fields.
        Long[] ids = new Long[referenceCount];
        for (int i = 0; i < referenceCount; i++) {
            Long id = in.readVarLong();
            ids[i] = id;
        }
        valuesPresent = in.readBoolean();
        int index = 0;
        // values gets one entry per static field. For example, fields [Object, int, Object] with
        // ids [7, 9] give [7, the int value or null, 9].
        for (FieldInfo fieldInfo : getClassDesc().getStaticFields()) {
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
