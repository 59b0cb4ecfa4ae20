/*
 * Adds a running object count and shallow-size total to a reference descriptor. Each record call
 * takes a CollectionMode: COUNT accepts every call, while SET and LIST keep a long collection of
 * seen keys and ignore repeats. reset zeroes the totals and drops the collection. fillProperties
 * exports the kind, the description and the totals as strings.
 */
package com.zendeno.core.model;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.collections.api.LongCollection;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.primitives.LongSetFactory;

import java.io.IOException;
import java.util.Map;

public class ReferenceStats extends ReferenceDescriptor {
	private int count;
	private long sizeBytes;
	/**
	 * Created lazily on the first keyed SET or LIST call: SET uses createSetImpl and LIST uses
	 * createMemSet.
	 */
	private LongCollection bitSet;

	public ReferenceStats(ReferenceKind type, Long id, Long secondaryId, int index) {
		super(type, id, secondaryId, index);
	}

	public ReferenceStats(ReferenceKind type, int index) {
		super(type, index);
	}

	public ReferenceStats() {
	}

	public int getCount() {
		return this.count;
	}

	public long getSizeBytes() {
		return this.sizeBytes;
	}

	/**
	 * value is both the dedup key and, after an int cast, the heap item index, so it must fit in
	 * an int.
	 */
	public void recordIndexed(CollectionMode countable, long value, HeapAnalysis analysis) throws IOException {
		if (matchesMode(countable, value)) {
			accumulate(analysis.getHeapItem((int) value));
		}
	}

	/**
	 * A null object passes -1, which bypasses deduplication, so it is counted with zero size.
	 */
	public void record(CollectionMode mode, HeapObjectInfo hoi) {
		if (matchesMode(mode, hoi == null ? -1 : hoi.getRetainedSize())) {
			accumulate(hoi);
		}
	}

	/**
	 * Returns false only when SET or LIST mode sees a key already added, and -1 is never stored.
	 * With SET, the keys 5, 5, 7 accept the first 5 and the 7, for a count of 2.
	 */
	private boolean matchesMode(CollectionMode mode, long retainedSize) {
		if ((mode != CollectionMode.COUNT) && (retainedSize != -1L)) {
			if (this.bitSet == null) {
				if (mode == CollectionMode.SET)
					this.bitSet = LongSetFactory.createSetImpl(4);
				else {
					this.bitSet = LongSetFactory.createMemSet(4);
				}
			}
			if (!this.bitSet.add(retainedSize)) {
				return false;
			}
		}
		return true;
	}

	private void accumulate(HeapObjectInfo hoi) {
		this.count += 1;
		this.sizeBytes += (hoi == null ? 0L : hoi.getShallowSize());
	}

	public void reset() {
		this.bitSet = null;
		this.count = 0;
		this.sizeBytes = 0L;
	}

	public LongCollection getBitSet() {
		return this.bitSet;
	}

	public void clearBitSet() {
		this.bitSet = null;
	}

	public int hashCode() {
		int result = super.hashCode();
		result = 29 * result + this.count;
		result = 29 * result + (int) (this.sizeBytes ^ this.sizeBytes >>> 32);
		return result;
	}

	/**
	 * Identity only: two stats with the same path and totals are still distinct.
	 */
	public boolean equals(Object o) {
		return o == this;
	}

	/**
	 * referenceType, count and sizeBytes are always written. referenceName is added when the
	 * description differs from the bare kind text, or whenever the kind is a field value.
	 */
	public void fillProperties(Map props, ClassLookup classMap, Map methodMap, Map threadMap) {
		ReferenceKind rt = getType();
		String referenceType = rt.toString();
		props.put("referenceType", referenceType);
		Label description = describe(classMap, methodMap, threadMap);
		String text = description.getText();
		if ((!text.equals(referenceType)) || (rt.isFieldValue())) {
			props.put("referenceName", text);
		}
		props.put("count", String.valueOf(this.count));
		props.put("sizeBytes", String.valueOf(this.sizeBytes));
	}
}
