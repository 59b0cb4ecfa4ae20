/*
 * Reads an instance record, the per-object counterpart of CacheSnapshot. The ObjectSink form reads
 * from the stream: with no sink it skips the reference ids, otherwise it reports each id to the
 * sink, and then it skips primitive values when marked. The DataReader form builds references with
 * one entry per instance field.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.ReferenceNode;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;
import java.util.ArrayList;

public class FieldSnapshot extends ReferenceNode {

    public FieldSnapshot(ClassLookup map) {
        super(map, null);
    }

    public FieldSnapshot() {
        this(null);
    }

    @Override
    protected void readBody(ObjectSink sink) throws IOException {        
        this.loaded = false;
        this.dumpOffset = stream.getPosition();
        int numRefs = stream.readInt();
        if (sink == null) {
            stream.skipBytes(stream.getIdSize() * numRefs);
        } else {
            sink.onReference(this, numRefs);
            int numRefVisited = 0;
            // Ids are paired with object instance fields in declaration order so each can be
            // flagged as a weak referent. With 3 ids and 2 object fields, 1 id is left and is
            // reported as non-weak below.
            for (HeapFieldDescriptor fd: (ArrayList<HeapFieldDescriptor>) getClassInfo().getInstanceFields()) {
                if (fd.isObjectType() && (numRefVisited < numRefs)) {                    
                    numRefVisited++;
                    sink.onObject(this, stream.readId(), fd.isWeakReferent(getClassInfo()), -1);
                }
            }
            for (int i=0;i<numRefs-numRefVisited;i++) {
                sink.onObject(this, stream.readId(), false, -1);
            }
        }
        
        this.marked = stream.readBoolean();
        if (marked) {
            ArrayList<HeapFieldDescriptor> alist = getClassInfo().getInstanceFields();
            for (int j=0;j<alist.size();j++) {
                HeapFieldDescriptor fd = alist.get(j);
                if (!fd.isObjectType()) {
                    fd.skipValue(stream);
                }
            }
        }
    }

    @Override
    protected void readBody(DataReader reader, int version) throws IOException {
        int n = reader.readInt();
        if (n < 0) {
            throw new IOException("Invalid reference count: " + n);
        }
        // Capacity is capped at 1024 so a bad count cannot force a huge allocation up front.
        ArrayList<Long> refs = new ArrayList<Long>(Math.min(n, 1024));
        for (int i = 0; i < n; i++) {              
            refs.add(reader.readId());
        }

        marked = reader.readBoolean();        
        int index = 0;
        // Object fields take the next id in order, and primitive ones take their value when marked
        // or null otherwise. Fewer ids than object fields makes the read fail.
        for (HeapFieldDescriptor fd : (ArrayList<HeapFieldDescriptor>) getClassInfo().getInstanceFields()) {
            if (fd.isObjectType()) {
                if (index >= refs.size()) {
                    throw new IOException("Too few references: " + refs.size());
                }
                references.add(refs.get(index++));
            } else if (marked) {
                references.add(fd.readValue(reader));
            } else {
                references.add(null);
            }
        }        
    }

   
}
