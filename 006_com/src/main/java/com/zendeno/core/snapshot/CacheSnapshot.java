/*
 * Reads a class record of a heap snapshot in two ways. loadValues takes the fixed header from the
 * analysis object store and notes where the variable part starts. It then either skips that part
 * (describeClass) or passes its references to a sink. readBody rebuilds the record from a
 * DataReader, reading static values, constant references, the class loader reference and interface
 * references in that fixed order, which must match how the data was written.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectHeader;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.model.ClassDump;
import com.zendeno.core.model.ConstantReference;
import com.zendeno.core.model.DefaultNode;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;
import java.util.ArrayList;

public class CacheSnapshot extends ClassDump {
    private long superId;
    private long loaderId;
    private int instanceSize;
    private int flags;

    public CacheSnapshot(ClassLookup map) {
        super(map);
    }

    public CacheSnapshot() {
        this(null);
    }

    @Override
    public void loadValues(HeapAnalysis analysis, ObjectSink sink, boolean useCompact, ObjectHeader handle) throws IOException {        
        this.stream = analysis.getObjectStore();
        // Only the class id goes through getIndexOf; superId and loaderId keep the raw ids.
        this.id = analysis.getIndexOf(stream.readId());
        this.superId = stream.readId();
        this.loaderId = stream.readId();
        this.instanceSize = stream.readInt();
        this.flags = stream.readInt();
        this.dumpOffset = stream.getPosition();
        this.loaded = false;
        if (sink == null) {
            describeClass();
        } else {
            visitReferences(sink);
        }
    }

    private void describeClass() throws IOException {
        readIndexHeader();        
        int numSoft = stream.readInt();
        // Each soft entry is an id plus 4 bytes, so 3 entries with 8-byte ids skip 36 bytes. One
        // further id is then skipped before the static list.
        stream.skipBytes(numSoft * (stream.getIdSize() + 4));
        stream.skipBytes(stream.getIdSize());
        int numStatic = stream.readInt();
        stream.skipBytes(numStatic * stream.getIdSize());
    }

    private void readIndexHeader() throws IOException {
        int numRefs = stream.readInt();
        stream.skipBytes(stream.getIdSize() * numRefs);        
        this.marked = stream.readBoolean();
        // Object statics were skipped with the id list, so only primitive values follow, each
        // sized by its descriptor.
        if (marked) {
            // skip primitive constants
            for (HeapFieldDescriptor fd: (ArrayList<HeapFieldDescriptor>) getClassInfo().getStaticFields()) {
                if (!fd.isObjectType()) {
                    fd.skipValue(stream);
                }
            }
        }
    }

    @Override
    protected void readBody(DataReader reader, int version) throws IOException {        
        // Cleared first so reading the body again does not append to old entries.
        references.clear();
        constantRefs.clear();
        interfaceRefs.clear();
        readKeys(reader);
        readEntries(reader, version);
        classLoaderRef.readFields(reader, version);
        readRecords(reader, version);
    }

    private void readRecords(DataReader reader, int version) throws IOException {
        int n = reader.readInt();
        for (int i = 0; i < n; i++) {
            DefaultNode iref = new DefaultNode();
            iref.readFields(reader, version);
            interfaceRefs.add(iref);
        }
    }

    private void readEntries(DataReader reader, int version) throws IOException {
        int n = reader.readInt();
        for (int i = 0; i < n; i++) {
            ConstantReference constantRef = new ConstantReference();
            constantRef.readFields(reader, version);
            constantRefs.add(constantRef);
        }
    }

    private void readKeys(DataReader reader) throws IOException {
        int n = reader.readInt();
        if (n < 0) {
            throw new IOException("Invalid reference count: " + n);
        }
        // Capacity is capped at 1024 so a large bad count does not allocate all at once.
        ArrayList<Long> refs = new ArrayList<Long>(Math.min(n, 1024));
        for (int i = 0; i < n; i++) {            
            refs.add(reader.readId());
        }
        
        marked = reader.readBoolean(); 
        int index = 0;
        // Builds one entry per static field. Object fields take the next id in order, and
        // primitive fields take their value only when marked, null otherwise. Fields Object, int,
        // Object with ids a, b and no mark give a, null, b. Surplus ids are dropped.
        for (HeapFieldDescriptor fd : (ArrayList<HeapFieldDescriptor>) getClassInfo().getStaticFields()) {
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
