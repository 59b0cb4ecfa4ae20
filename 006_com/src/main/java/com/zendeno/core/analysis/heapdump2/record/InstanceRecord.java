/*
 * Decodes one plain object record from a PhdHeapSnapshot. The kind code selects one of three
 * layouts for the id, class and reference count. The outgoing references are then either passed to
 * the ObjectSink or skipped, so the stream ends after the record. The shallow size is taken from
 * the class's instance size when the class is known.
 */
package com.zendeno.core.analysis.heapdump2.record;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectHeader;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.heapdump2.PhdHeapSnapshot;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ReferenceNode;

import java.io.IOException;

public class InstanceRecord extends ReferenceNode {

    public InstanceRecord() {
        super(null, null);
        this.loaded = false;
    }

    @Override
    public void loadValues(HeapAnalysis snapshot, ObjectSink refs, boolean truncatable, ObjectHeader header) throws IOException {
        int classIndex = 0, objectIdSize = 0, idSize = 0, totalCount = 0;

        PhdHeapSnapshot store = (PhdHeapSnapshot) snapshot;
        this.stream = snapshot.getObjectStore();
        // the short forms pack the reference count and the id sizes into the tag
        if ((header.kindCode & 0x80) > 0) {
            // Example: kind code 0xB5 gives class index 1, count 0x10 >>> 3 = 2, object id code 1
            // and reference size code 1; this form holds at most three references.
            classIndex = (header.kindCode & 0x60) >>> 5;
            classId = store.findSmallObjects(classIndex);
            totalCount = (header.kindCode & 0x18) >>> 3;
            objectIdSize = (header.kindCode & 4) >>> 2;
            idSize = header.kindCode & 3;
            this.id = store.loadHeapItem(objectIdSize, true);
            store.skipReference(false);
        } else if ((header.kindCode & 0x40) > 0) {
            // This form holds up to seven references, and the class id comes from closeStreams
            // rather than from a table index.
            totalCount = (header.kindCode & 0x38) >>> 3;
            objectIdSize = (header.kindCode & 4) >>> 2;
            idSize = header.kindCode & 3;
            this.id = store.loadHeapItem(objectIdSize, true);
            classId = store.closeStreams();
            store.skipReference(false);
        } else {
            // Long form: a flags byte with the same bit layout as object arrays, followed by a
            // 4-byte reference count after the class.
            int flags = stream.readUnsignedByte();
            objectIdSize = (flags & 0xc0) >>> 6;
            idSize = (flags & 0x30) >>> 4;
            boolean resolved = (flags & 2) > 0;
            this.id = store.loadHeapItem(objectIdSize, true);
            classId = store.closeStreams();
            store.skipReference(resolved);
            totalCount = stream.readInt();
        }

        HeapClassData classData = getClassInfo();
        if (classData != null) {
            // Without class data, shallowSize is left unchanged.
            shallowSize = classData.getInstanceSize();
        }
        if (refs == null) {
            // Each reference takes 1 << idSize bytes, matching what the loop below reads through
            // loadHeapItem.
            stream.skipBytes((1 << idSize) * totalCount);
        } else {
            refs.onReference(this, totalCount);
            for (int i = 0; i < totalCount; i++) {
                refs.onObject(this, store.loadHeapItem(idSize, false), false, -1);
            }
        }
    }

    @Override
    protected void readBody(ObjectSink refs) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void readBody(DataReader in, int keyOffset) throws IOException {
        throw new UnsupportedOperationException();
    }
}
