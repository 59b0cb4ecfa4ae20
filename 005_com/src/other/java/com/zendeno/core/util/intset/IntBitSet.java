/*
 * An IntSet on a java.util.BitSet, where value n is present exactly when bit n is set, so a
 * negative value makes BitSet throw IndexOutOfBoundsException. It holds no resource to release,
 * and retainAll, toArray and toIntArray throw UnsupportedOperationException.
 */
package com.zendeno.core.util.intset;

import com.zendeno.core.util.collections.IdSet;
import com.zendeno.core.util.collections2.IntIterator;

import java.util.BitSet;

public class IntBitSet implements IntSet {
	private final BitSet bits;

	public IntBitSet() {
		bits = new BitSet();
	}

	public IntBitSet(int capacity) {
		bits = new BitSet(capacity);
	}

	@Override
	public boolean addAll(IdSet other) {
		IntIterator iter = other.iterator();
		while (iter.hasNext()) {
			int value = iter.next();
			bits.set(value);
		}
		return true;
	}

	@Override
	public boolean addArray(int[] values) {
		for (int value : values) {
			bits.set(value);
		}
		return true;
	}

	@Override
	public int size() {
		// BitSet.length() is one more than the highest set bit; e.g. bits {3, 9} give 10.
		return bits.length();
	}

	@Override
	public void add(int value) {
		bits.set(value);
	}

	@Override
	public void clear() {
		bits.clear();
	}

	@Override
	public boolean contains(int value) {
		return bits.get(value);
	}

	@Override
	public boolean containsAll(IdSet other) {
		IntIterator iter = other.iterator();
		while (iter.hasNext()) {
			if (!bits.get(iter.next()))
				return false;
		}
		return true;
	}

	@Override
	public boolean isEmpty() {
		return bits.isEmpty();
	}

	@Override
	public IntIterator iterator() {
		return new IntIterator() {
			// hasNext moves pos to the first set bit at or after it and next returns pos and steps
			// past it, so next must follow hasNext; e.g. bits {3, 9}: hasNext moves pos from 0 to
			// 3, next returns 3 and leaves pos at 4.
			int pos = 0;

			@Override
			public boolean hasNext() {
				pos = bits.nextSetBit(pos);
				return pos > -1;
			}

			@Override
			public int next() {
				return pos++;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public boolean remove(int value) {
		// Clears the bit and returns true whether or not it was set.
		bits.clear(value);
		return true;
	}

	@Override
	public boolean removeAll(IdSet other) {
		IntIterator iter = other.iterator();
		while (iter.hasNext()) {
			bits.clear(iter.next());
		}
		return true;
	}

	@Override
	public boolean retainAll(IdSet other) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int[] toArray() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int[] toIntArray(int[] array) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void compact() {
	}

	@Override
	public boolean addIfAbsent(int value) {
		// Reads the bit first so the result tells whether this call set it.
		boolean added = !bits.get(value);
		if (added)
			bits.set(value);
		return added;
	}

}
