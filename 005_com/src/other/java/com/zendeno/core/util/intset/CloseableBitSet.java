/*
 * An IntSet backed by a BitStore that close releases, where value n is present exactly when bit n
 * is set. Bulk adds and removes return true whatever they changed, remove returns true even for an
 * absent value, and size prints a warning on standard error before counting set bits. retainAll,
 * toArray and toIntArray throw UnsupportedOperationException.
 */
package com.zendeno.core.util.intset;

import com.zendeno.core.util.collections.IdSet;
import com.zendeno.core.util.collections2.IntIterator;

public class CloseableBitSet implements IntSet, AutoCloseable {
	private final BitStore bits;

	public CloseableBitSet() {
		bits = new BitStore();
	}

	public CloseableBitSet(int capacity) {
		bits = new BitStore(capacity);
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
		System.err.println("WARNING: Slow cardinality operation on BitSet used");
		return bits.cardinality();
	}

	@Override
	public void add(int value) {
		bits.set(value);
	}

	@Override
	public void clear() {
		bits.clearAll();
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
			// Holds the next set bit ahead of time so hasNext is a plain check, with -1 meaning
			// none remain; e.g. bits {2, 5}: next starts at 2, next() returns 2 and moves to 5,
			// then returns 5 and moves to -1.
			int next = nextIndex(-1);

			private int nextIndex(int current) {
				return bits.nextSetBit(current + 1);
			}

			@Override
			public boolean hasNext() {
				return next > -1;
			}

			@Override
			public int next() {
				int current = next;
				next = nextIndex(current);
				return current;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public boolean remove(int value) {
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
		// Reads the bit first so the result tells whether this call set it; e.g. a second
		// addIfAbsent(7) returns false.
		boolean added = !bits.get(value);
		if (added)
			bits.set(value);
		return added;
	}

	@Override
	public void close() {
		// Releases the BitStore through its own close.
		bits.close();
	}

}
