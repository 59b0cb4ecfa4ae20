/*
 * Accumulates the object count and byte size under one reference-tree node and exports them as
 * display properties. addSample can skip repeats by remembering object ids in a lazily created set
 * until clearFilter drops it. read takes the superclass fields, then count and size.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.analysis.HeapObject;
import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.util.factory.AllocationIdFactory;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.collections.api.sets.LongSet;

import java.io.IOException;
import java.util.Map;

/**
 * Node of a reference tree with object count and size.
 *
 */
public class ReferenceNode extends ProfilingEvent {
	private int count;
	private long sizeBytes;
	private LongSet filter;

	public ReferenceNode(HeapTag eventType, Long referenceIndex, int objectIndex) {
		super(eventType, referenceIndex, objectIndex);
	}

	public ReferenceNode(HeapTag eventType, int objectIndex) {
		super(eventType, objectIndex);
	}

	public ReferenceNode() {
	}

	public int getCount() {
		return count;
	}

	public long getSizeBytes() {
		return sizeBytes;
	}

	/**
	 * With filtering on, a repeated id returns early; ids are cast to int first. A null object
	 * still counts but adds no size.
	 */
	public void addSample(boolean hasFilter, HeapObject object) {
		if (hasFilter && object != null) {
			if (filter == null) {
				filter = AllocationIdFactory.create(4);
			}
			// each object is counted only once
			if (!filter.add((int)object.getId())) {
				return;
			}
		}
		count++;
		sizeBytes += object == null ? 0 : object.getSize();
	}

	public void clearFilter() {
		filter = null;
	}

	public void write(CommandWriter out) throws IOException {
		super.write(out);
	}

	public void read(CommandReader in) throws IOException {
		super.read(in);
		count = in.readInt();
		sizeBytes = in.readLong();
	}

	/**
	 * The hash mixes in count and sizeBytes, so it changes whenever addSample adds to them; equals
	 * is identity only.
	 */
	public int hashCode() {
		int result = 29 * (29 * super.hashCode() + count) + (int)(sizeBytes ^ (sizeBytes >>> 32));

		return result;
	}

	public boolean equals(Object obj) {
		return obj == this;
	}

	public void fillProperties(Map<String, String> properties, ClassLookup<ClassInfo> classes, Map<Long, ThreadInfo2> threads) {
		HeapTag eventType = getEventType();
		String referenceType = eventType.toString();
		properties.put("referenceType", referenceType); //$NON-NLS-1$
		String referenceName = getLabel(classes, threads).getText();
		// The name is added when it differs from the type text, or always for field entries.
		if (!referenceName.equals(referenceType) || eventType.isFieldEntry()) {
			properties.put("referenceName", referenceName); //$NON-NLS-1$
		}
		properties.put("count", String.valueOf(count)); //$NON-NLS-1$
		properties.put("sizeBytes", String.valueOf(sizeBytes)); //$NON-NLS-1$
	}
}
