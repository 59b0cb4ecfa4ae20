/*
 * Represents an array built from an index entry instead of dump bytes, so every stream-reading and
 * element-access method throws UnsupportedOperationException. The protected constructor copies the
 * header from the entry. One public constructor collects referenced node ids through the
 * analysis's edges into a list capped at 10000. The other only sets counts and load state.
 * isReference depends solely on elementCount.
 */
package com.zendeno.core.engine.values;

import com.zendeno.agent.data.DataCursor;
import com.zendeno.core.snapshot.ClassDescLookup;
import com.zendeno.core.engine.AbstractObjectReader;
import com.zendeno.core.engine.FieldWriter;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.index.EdgeVisitor;
import com.zendeno.core.index.HeapEntry;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.util.collections.Flags;

import java.io.IOException;

public class LazyArrayValue extends ArrayElement {
	protected LazyArrayValue(ClassDescLookup lookup, HeapEntry entry) {
		super(lookup);
		// An entry without a class object gets class address 0.
		this.classAddress = entry.getObject() == null ? 0L : entry.getObject().getAddress();
		this.type = entry.getType();
		this.size = entry.getShallowSize();
		this.refCount = entry.getAllocationTime();
		this.depth = entry.getReferenceCount();
		this.objectId = entry.getRetainedSize();
		setReachable(entry.isRoot());
	}

	public LazyArrayValue(ClassDescLookup lookup, final HeapEntry entry, HeapAnalysis analysis) throws IOException {
		this(lookup, entry);
		// The list holds at most 10000 entries; exceeding that raises the LimitReachedException
		// caught below.
		this.data = new Flags<Object>(10000);
		try {
			analysis.forEachReference(entry.index(), new EdgeVisitor() {
				@Override
				public boolean visit(int node, int entryIndex, boolean explicit) throws IOException {
					data.add(Long.valueOf(node));
					return true;
				}
			});
		} catch (Flags.LimitReachedException e) {
			// capacity exceeded: end the list with a truncation marker
			((Flags)this.data).setLimit(0);
			this.data.add("more elements");
		}
		// After truncation the marker string counts as an element, so elementCount is one more
		// than the number of node ids kept.
		this.elementCount = this.data.size();
		this.loaded = true;
		setDataUnavailable(false);
	}

	public LazyArrayValue(ClassDescLookup lookup, HeapEntry entry, boolean forceLoad) {
		this(lookup, entry);
		if (this.type == HeapObjectType.OBJECT_ARRAY) {
			// Object arrays take their element count from the entry's refCount without visiting
			// any edges.
			this.elementCount = entry.refCount();
		}
		// Primitive arrays are marked loaded unless forceLoad is set. Every other case, including
		// a forced load, is flagged as having no data available.
		if (!forceLoad && this.type.isPrimitiveArray()) {
			this.loaded = true;
		} else {
			setDataUnavailable(true);
		}
	}

	@Override
	protected void readFields(DumpReader in, int fieldCount) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeFields(HeapAnalysis engine, HeapAnalysis.ScanMode mode, FieldWriter writer, boolean includeValue, AbstractObjectReader.Header header) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public long readElement(DataCursor dos, int startIndex, long count) {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] readBytes(int startIndex, int size) {
		throw new UnsupportedOperationException();
	}

	@Override
	public char[] readChars(int startIndex, int count) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isReference() {
		return (this.elementCount > 0);
	}
}
