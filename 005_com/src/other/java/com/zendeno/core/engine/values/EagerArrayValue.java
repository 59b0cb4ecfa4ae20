/*
 * Builds a fully populated reference value from an index entry and the analysis's reference edges
 * rather than from dump bytes, so the stream-reading hooks throw. Both constructors copy the
 * entry's header first. The second also fills data, placing each edge's target node at its field
 * slot or, when the class has no field list, appending it in visit order. isReference reports
 * whether any element or edge was found.
 */
package com.zendeno.core.engine.values;

import com.zendeno.core.snapshot.ClassDescLookup;
import com.zendeno.core.engine.FieldWriter;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.index.EdgeVisitor;
import com.zendeno.core.index.HeapEntry;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.ReferenceValue;

import java.io.IOException;
import java.util.ArrayList;

public class EagerArrayValue extends ReferenceValue {
	private boolean hasElements;

	@Override
	protected void readData(FieldWriter writer) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void readFields(DumpReader in, int fieldCount) throws IOException {
		throw new UnsupportedOperationException();
	}

	public EagerArrayValue(ClassDescLookup lookup, HeapEntry entry) {
		super(lookup);
		applyHeader(entry);
		// No edges are visited here, so the entry's refCount decides whether elements exist.
		this.hasElements = (entry.refCount() > 0);
	}

	private void applyHeader(HeapEntry entry) {
		this.classAddress = entry.getObject().getAddress();
		this.type = entry.getType();
		this.size = entry.getShallowSize();
		this.refCount = entry.getAllocationTime();
		this.depth = entry.getReferenceCount();
		setReachable(entry.isRoot());
		this.objectId = entry.getRetainedSize();
		setDataUnavailable(true);
	}

	public EagerArrayValue(ClassDescLookup lookup, final HeapEntry entry, HeapAnalysis analysis, final HeapItem source) throws IOException {
		super(lookup);
		applyHeader(entry);
		ArrayList<FieldDescriptor> fields = entry.getObject().getFields();
		if (fields != null) {
			int fieldCount = fields.size();
			this.data.ensureCapacity(fieldCount);
			for (int i = 0; i < fieldCount; i++) {
				// Object-typed slots get the NULL_LONG placeholder, which the edge visitor below
				// overwrites. Primitive slots copy the value at the same index from source, or get
				// null when there is no source.
				if (((FieldDescriptor)fields.get(i)).isObjectType())
				{
					this.data.add(HeapAnalysis.NULL_LONG); continue;
				}
				if (source != null) {
					this.data.add(source.getData().get(i)); continue;
				}
				this.data.add(null);
			}
		}

		this.hasElements = false;
		analysis.forEachReference(entry.index(), new EdgeVisitor() {
			@Override
			public boolean visit(int node, int index, boolean explicit) throws IOException {
				// With a field list, the edge index selects the slot that receives the node.
				// Without one, nodes are appended in visit order.
				if (fields == null) {
					EagerArrayValue.this.data.add(Long.valueOf(node));
				} else {
					EagerArrayValue.this.data.set(index, (long) node);
				}
				EagerArrayValue.this.hasElements = true;
				return true;
			}
		});
		// marked is set only when a source supplied primitive values.
		if (source != null) {
			this.marked = true;
		}
		this.loaded = true;
		setDataUnavailable(false);
	}

	@Override
	public boolean isReference() {
		return this.hasElements;
	}
}
