package com.welneria.geometry.overlap;

import java.util.BitSet;

/**
 * Bit set whose search, count and range operations work bit by bit up to
 * {@link #size()}.
 */
class LoopedBitSet extends BitSet {

	public LoopedBitSet() {
		super();
	}

	public LoopedBitSet(int nbits) {
		super(nbits);
	}

	public int nextSetBit(int fromIndex) {
		// Loops run to size(), the allocated bit capacity, so the cost grows with capacity, not
		// with the highest set bit.
		for (int i = fromIndex, n = size(); i < n; i++) {
			if (get(i))
				return i;
		}
		
		return -1;
	}

	public int cardinality() {
		int c = 0;
		for (int i = 0, n = size(); i < n; i++) {
			if (get(i))
				c++;
		}
		
		return c;
	}

	public void clear(int fromIndex, int toIndex) {
		// A reversed or empty range changes nothing and throws nothing.
		for (int i = fromIndex; i < toIndex; i++)
			clear(i);
	}

	public void set(int fromIndex, int toIndex) {
		for (int i = fromIndex; i < toIndex; i++)
			set(i);
	}
}
