/*
 * Reads a class object record in this order: a flags byte, a class key used as both id and class
 * id, an int, a second id, the class name and the reference list. It then registers the class with
 * findOrCreateClass whether or not a sink was given. With a sink, the references are stored in
 * references and reported; without one, they are skipped and loaded stays false.
 */
package com.zendeno.core.analysis.heapdump2.record;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectHeader;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.heapdump2.PhdHeapSnapshot;
import com.zendeno.core.model.ClassDump;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;

public class ObjectRecord extends ClassDump {

    public ObjectRecord() {
        this(null);
    }

    public ObjectRecord(ClassLookup classNameMap) {
        super(classNameMap);
    }

    @Override
    public void loadValues(HeapAnalysis snapshot, ObjectSink refs, boolean truncatable, ObjectHeader header) throws IOException {
        shallowSize = 320;
        PhdHeapSnapshot store = (PhdHeapSnapshot) snapshot;
        this.stream = snapshot.getObjectStore();
        int flags = stream.readUnsignedByte();
        int classKeySize = (flags & 0xc0) >>> 6;
        int idSize = (flags & 0x30) >>> 4;
        // In this layout the flag for skipReference is bit 0x08, not the 0x02 used by the other
        // record layouts.
        boolean resolved = (flags & 8) > 0;
        long classKey = store.loadHeapItem(classKeySize, true);
        this.id = classKey;
        this.classId = classKey;
        int pos = stream.readInt();
        store.skipReference(resolved);
        long pos2 = stream.readId();
        String name = stream.readUTF();
        int totalCount = stream.readInt();
        if (refs == null) {
            loaded = false;
            stream.skipBytes((1 << idSize) * totalCount);
        } else {
            loaded = true;
            // Clearing first keeps ids from an earlier load out of the list.
            references.clear();
            refs.onReference(this, totalCount);
            for (int i = 0; i < totalCount; i++) {
                long id = store.loadHeapItem(idSize, false);
                references.add(id);
                refs.onObject(this, id, false, -1);
            }
        }
        store.findOrCreateClass(this.id, name, pos, pos2);
    }

    @Override
    protected void readBody(DataReader in, int keyOffset) throws IOException {
        throw new UnsupportedOperationException();
    }
}
