/*
 * Reads instance dump records: loadValues reads the object id and the mapped class id and takes
 * the shallow size from the class. readBody then either skips the field data or reports each
 * object-typed field to a sink. Field values are walked in the order of the class's
 * getAllInstanceFields, so that list must match the dump's layout.
 */
package com.zendeno.core.heap.hprof.records;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectHeader;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.ReferenceNode;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Implementation of the HPROF instance dump record.
 */
public class ObjectDumpRecord extends ReferenceNode {
	public ObjectDumpRecord(ClassLookup cnm) {
		super(cnm, null);
	}

	public ObjectDumpRecord() {
		this(null);
	}

	@Override
    public void loadValues(HeapAnalysis ma, ObjectSink ps, boolean l, ObjectHeader oh) throws IOException {
		stream = ma.getObjectStore();
		id = stream.readId();
        stream.skipBytes(4);
		classId = ma.mapAddress(stream.readId());
		shallowSize = getClassInfo().getInstanceSize();
		readBody(ps);
	}

	@Override
    protected void readBody(ObjectSink ps) throws IOException {
		setDataMissing(false);
		loaded = false;
		dumpOffset = stream.getPosition();
		if (ps == null) {
			final int size = stream.readInt();
            // The indexing pass skips the body using its own length prefix.
            stream.skipBytes(size);
		} else {
            stream.skipBytes(4);
			ps.onReference(this, getClassInfo().getReferenceCount());
			for (HeapFieldDescriptor fd : (ArrayList<HeapFieldDescriptor>) getClassInfo().getAllInstanceFields()) {
				if (!fd.isObjectType()) {
					fd.skipValue(stream);
					continue;
				}
				long fv = stream.readId();
				// Each reference carries whether the field is a weak referent for this class;
				// primitive fields were skipped by their own size.
				ps.onObject(this, fv, fd.isWeakReferent(getClassInfo()), -1);
			}
		}
	}

	@Override
    protected void readBody(DataReader in, int sizeEstimate) throws IOException {
        stream.skipBytes(4);
		for (HeapFieldDescriptor fd : (ArrayList<HeapFieldDescriptor>) getClassInfo().getAllInstanceFields()) {
			references.add(fd.readValue(in));
		}
	}
}
