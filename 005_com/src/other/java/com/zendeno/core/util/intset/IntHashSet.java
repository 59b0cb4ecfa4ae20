/*
 * An open-addressing set of ints on a PackedArrayStore, using double hashing with backward
 * probing, where a slot value of 0 means empty. Values are encoded before hashing so 0 can be
 * held, and Integer.MIN_VALUE is rejected. add grows the table through rehash once size would
 * reach the threshold, with the new length chosen multiplicatively or additively and passed
 * through PrimeSizes.nextPrime, and an optional RehashPolicy can veto growth. Elements leave only
 * all at once through clear; rehash and close take the instance lock, add and contains do not.
 */
package com.zendeno.core.util.intset;

import com.zendeno.core.engine.storage.array.PackedArrayStore;
import com.zendeno.core.util.collections.IdSet;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.set.AbstractIntCollection;
import com.zendeno.core.util.collections.set.VisitedSet;
import com.zendeno.core.util.collections.support.HashMixer;
import com.zendeno.core.util.collections.support.HashPreconditions;
import com.zendeno.core.util.collections.hash.HashFunctions;
import com.zendeno.core.util.collections.hash.IntHashFunction;
import com.zendeno.core.util.collections.hash.PrimeSizes;

public class IntHashSet extends AbstractIntCollection implements VisitedSet, AutoCloseable {
	public static final double DEFAULT_GROWTH_FACTOR = 1.0;
	public static final int DEFAULT_GROWTH_CHUNK = 10;
	public static final int DEFAULT_CAPACITY = 11;
	public static final double DEFAULT_LOAD_FACTOR = 0.75;
	private static final int MULTIPLICATIVE_GROWTH = 0;
	private static final int ADDITIVE_GROWTH = 1;
	private static final int DEFAULT_GROWTH_MODE = MULTIPLICATIVE_GROWTH;
	private IntHashFunction hashFunction;
	/**
	 * Count of stored values, changed only by add and clear.
	 */
	private int size;
	/**
	 * Slot array where 0 is empty and any other value is an encoded key; close sets it to null.
	 */
	private transient PackedArrayStore table;
	private double loadFactor;
	/**
	 * Size at which add grows the table, round(loadFactor * table length); e.g. 11 slots at 0.75
	 * give 8.
	 */
	private int threshold;
	private double growthFactor;
	/**
	 * Selects which of growthFactor or growthChunk rehash reads; the other is stored but not
	 * consulted.
	 */
	private int growthMode;
	private int growthChunk;
	/**
	 * Optional veto on growth; null lets every rehash proceed.
	 */
	private RehashPolicy rehashPolicy;

	private IntHashSet(IntHashFunction hashFunction, int initialCapacity, int growthMode, double growthFactor, int growthChunk, double loadFactor) {
		// Each argument is checked before any state is set, with bad values handed to
		// HashPreconditions.
		if (hashFunction == null)
			HashPreconditions.nullArgument("hash function");
		if (initialCapacity < 0)
			HashPreconditions.negativeArgument("capacity", String.valueOf(initialCapacity));
		if (growthFactor <= 0.0)
			HashPreconditions.nonPositiveArgument("growthFactor", String.valueOf(growthFactor));
		if (growthChunk <= 0)
			HashPreconditions.nonPositiveArgument("growthChunk", String.valueOf(growthChunk));
		if (loadFactor <= 0.0)
			HashPreconditions.nonPositiveArgument("loadFactor", String.valueOf(loadFactor));

		this.hashFunction = hashFunction;

		// The value returned here, not the requested capacity, sets both the table length and the
		// threshold.
		initialCapacity = PrimeSizes.nextPrime(initialCapacity);

		// The table is created under the same instance lock that rehash and close take.
		synchronized (this) {
			table = new PackedArrayStore(initialCapacity);
		}

		size = 0;
		threshold = (int) Math.round(loadFactor * initialCapacity);

		this.growthMode = growthMode;
		this.growthFactor = growthFactor;
		this.growthChunk = growthChunk;
		this.loadFactor = loadFactor;
	}

	private IntHashSet(int initialCapacity, int growthMode, double growthFactor, int growthChunk, double loadFactor) {
		this(HashFunctions.DEFAULT, initialCapacity, growthMode, growthFactor, growthChunk, loadFactor);
	}

	public IntHashSet() {
		this(DEFAULT_CAPACITY);
	}

	public IntHashSet(IdSet initialElements) {
		this();
		addAll(initialElements);
	}

	public IntHashSet(int[] values) {
		this();
		for (int value : values)
			add(value);
	}

	public IntHashSet(int initialCapacity) {
		this(initialCapacity, DEFAULT_GROWTH_MODE, DEFAULT_GROWTH_FACTOR, DEFAULT_GROWTH_CHUNK, DEFAULT_LOAD_FACTOR);
	}

	public IntHashSet(double loadFactor) {
		this(DEFAULT_CAPACITY, DEFAULT_GROWTH_MODE, DEFAULT_GROWTH_FACTOR, DEFAULT_GROWTH_CHUNK, loadFactor);
	}

	public IntHashSet(int initialCapacity, double loadFactor) {
		this(initialCapacity, DEFAULT_GROWTH_MODE, DEFAULT_GROWTH_FACTOR, DEFAULT_GROWTH_CHUNK, loadFactor);
	}

	public IntHashSet(int initialCapacity, double loadFactor, double growthFactor) {
		this(initialCapacity, DEFAULT_GROWTH_MODE, growthFactor, DEFAULT_GROWTH_CHUNK, loadFactor);
	}

	/**
	 * An int third argument selects additive growth and a double one multiplicative growth, so
	 * overload resolution alone picks the mode; e.g. (100, 0.75, 10) is additive but (100, 0.75,
	 * 10.0) is multiplicative.
	 */
	public IntHashSet(int initialCapacity, double loadFactor, int growthChunk) {
		this(initialCapacity, ADDITIVE_GROWTH, DEFAULT_GROWTH_FACTOR, growthChunk, loadFactor);
	}

	public IntHashSet(IntHashFunction hashFunction) {
		this(hashFunction, DEFAULT_CAPACITY, DEFAULT_GROWTH_MODE, DEFAULT_GROWTH_FACTOR, DEFAULT_GROWTH_CHUNK, DEFAULT_LOAD_FACTOR);
	}

	public IntHashSet(IntHashFunction hashFunction, int initialCapacity) {
		this(hashFunction, initialCapacity, DEFAULT_GROWTH_MODE, DEFAULT_GROWTH_FACTOR, DEFAULT_GROWTH_CHUNK, DEFAULT_LOAD_FACTOR);
	}

	public IntHashSet(IntHashFunction hashFunction, double loadFactor) {
		this(hashFunction, DEFAULT_CAPACITY, DEFAULT_GROWTH_MODE, DEFAULT_GROWTH_FACTOR, DEFAULT_GROWTH_CHUNK, loadFactor);
	}

	public IntHashSet(IntHashFunction hashFunction, int initialCapacity, double loadFactor) {
		this(hashFunction, initialCapacity, DEFAULT_GROWTH_MODE, DEFAULT_GROWTH_FACTOR, DEFAULT_GROWTH_CHUNK, loadFactor);
	}

	public IntHashSet(IntHashFunction hashFunction, int initialCapacity, double loadFactor, double growthFactor) {
		this(hashFunction, initialCapacity, DEFAULT_GROWTH_MODE, growthFactor, DEFAULT_GROWTH_CHUNK, loadFactor);
	}

	/**
	 * As with the capacity-only overloads, an int growthChunk here selects additive growth.
	 */
	public IntHashSet(IntHashFunction hashFunction, int initialCapacity, double loadFactor, int growthChunk) {
		this(hashFunction, initialCapacity, ADDITIVE_GROWTH, DEFAULT_GROWTH_FACTOR, growthChunk, loadFactor);
	}

	public void setRehashPolicy(RehashPolicy rehashPolicy) {
		this.rehashPolicy = rehashPolicy;
	}

	private synchronized void rehash(int minCapacity) {
		// Does nothing until minCapacity reaches the threshold; add passes size + 1, so with
		// threshold 8 the add made at size 7 grows the table.
		if (minCapacity >= threshold) {
			int newCapacity;

			// With the default growthFactor of 1.0 the length doubles, 11 slots becoming 22 before
			// nextPrime; additive growth with chunk 10 gives 21.
			if (growthMode == MULTIPLICATIVE_GROWTH)
				newCapacity = (int) (table.length() * (1.0 + growthFactor)); // Example: oldCapacity * 2
			else
				newCapacity = (int) (table.length() + growthChunk);

			// Raises growth that would still be too small: with load 0.75 and minCapacity 100, a
			// length of 40 holds only 30, so the length becomes round(100 / 0.75) = 133.
			if (newCapacity * loadFactor < minCapacity)
				newCapacity = (int) Math.round(minCapacity / loadFactor);

			newCapacity = PrimeSizes.nextPrime(newCapacity);
			// The veto comes before threshold or table changes, so a rejected rehash leaves the
			// set usable at its old size and add inserts nothing.
			if (rehashPolicy != null && !rehashPolicy.shouldRehash(newCapacity))
				throw new RehashRejectedException();
			threshold = (int) Math.round(loadFactor * newCapacity);
			PackedArrayStore newTable = new PackedArrayStore(newCapacity);

			// Reinserts each stored key with the same probe sequence add uses, taken modulo the
			// new length; old keys are distinct, so the first empty slot is taken without a
			// duplicate check.
			for (int i = 0; i < table.length(); i++) {
				int key = table.get(i);
				if (key != 0) {
					// Insert into newTable
					int unmixed = hashFunction.hash(key);
					int mixed = HashMixer.mix(unmixed);
					int index = mixed % newCapacity; // Double Hashing
					if (newTable.get(index) != 0) {
						// Adding 1 keeps the step above 0 for non-negative mixed values; probing
						// walks backward and wraps below 0.
						int h2 = 1 + mixed % (newCapacity - 2);
						do {
							index -= h2;
							if (index < 0)
								index += newCapacity;
						} while (newTable.get(index) != 0);
					}
					newTable.set(index, key);
				}
			}
			// The old store is closed only after every key has been copied out of it.
			table.close();
			table = newTable;
		}
	}

	@Override
	public boolean add(int value) {
		// Encoding first makes an illegal value fail before any growth.
		int key = toStoredKey(value);

		// Growth is checked before the lookup, so adding a value already present can still grow
		// the table when size + 1 reaches the threshold.
		rehash(size + 1);

		int capacity = (int) table.length();

		int unmixed = hashFunction.hash(key);
		int mixed = HashMixer.mix(unmixed);
		// Home slot; a match returns false at once, otherwise probing steps back by h2, wrapping
		// below 0, until an empty slot or the key turns up.
		int index = mixed % capacity; // Double Hashing
		int stored = table.get(index);
		if (stored != 0) { // Insert into occupied slot
			if (stored == key) // Already present
				return false;
			int h2 = 1 + mixed % (capacity - 2);
			for (; ; ) {
				index -= h2;
				if (index < 0)
					index += capacity;
				stored = table.get(index);
				if (stored == 0)
					break; // Found insertion point
				if (stored == key) // Already present
					return false;
			}
		}
		table.set(index, key);
		++size;
		return true;
	}

	// 0 marks an empty slot, so the value 0 is stored as Integer.MIN_VALUE
	private static int toStoredKey(int value) {
		// Integer.MIN_VALUE is already the encoding of 0, so accepting it would make the two
		// indistinguishable.
		if (value == Integer.MIN_VALUE)
			throw new IllegalArgumentException("cannot hold -2147483648");
		if (value == 0)
			return Integer.MIN_VALUE;
		return value;
	}

	/**
	 * Inverse of toStoredKey, used by the iterator to give back 0 for its encoding.
	 */
	private static int fromStoredKey(int value) {
		if (value == Integer.MIN_VALUE)
			return 0;
		return value;
	}

	@Override
	public IntIterator iterator() {
		return new IntIterator() {
			// The slot bound is captured at creation; each next scans forward to the next occupied
			// slot and decodes it, so values come out in slot order, not insertion order.
			int end = (int)table.length();
			int nextSlot = nextOccupied(0);
			int lastSlot = -1;

			@Override
			public boolean hasNext() {
				return nextSlot < end;
			}

			int nextOccupied(int slot) {
				while (slot < end && table.get(slot) == 0)
					slot++;
				return slot;
			}

			@Override
			public int next() {
				if (!hasNext())
					HashPreconditions.noSuchElement();
				lastSlot = nextSlot;
				nextSlot = nextOccupied(nextSlot + 1);
				return fromStoredKey(table.get(lastSlot));
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Does nothing; the table never shrinks.
	 */
	@Override
	public void compact() {
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public void clear() {
		// Table length and threshold stay as they were, so a cleared set keeps its grown capacity.
		size = 0;
		// Clear the table
		table.clear();
	}

	@Override
	public boolean contains(int value) {
		// Also rejects Integer.MIN_VALUE through the encoding. Follows add's probe sequence and
		// stops at the first empty slot, which is exact because single elements are never removed,
		// so no probe chain has a gap.
		int key = toStoredKey(value);

		int capacity = (int) table.length();

		int unmixed = hashFunction.hash(key);
		int mixed = HashMixer.mix(unmixed);
		int index = mixed % capacity;
		int stored = table.get(index);
		if (stored == 0) // Not present
			return false;
		if (stored == key) // Already present
			return true;
		// Check for double-hashing
		int h2 = 1 + mixed % (capacity - 2);
		for (; ; ) {
			index -= h2;
			if (index < 0)
				index += capacity;
			stored = table.get(index);
			if (stored == 0) // Not present
				return false;
			if (stored == key) // Already present
				return true;
		}
	}

	@Override
	public int hashCode() {
		// Sums the stored encodings with int overflow, so the result does not depend on slot
		// layout; 0 contributes Integer.MIN_VALUE rather than 0, and e.g. {1, 2} gives 3.
		int h = 0;
		int k2, stored;
		// Compute the sum of the stored keys
		int capacity = (int) table.length();
		for (int index = 0; index < capacity; index++) {
			stored = table.get(index);
			if (stored != 0) {
				k2 = table.get(index);
				h += k2;
			}
		}
		return h;
	}

	@Override
	public boolean remove(int value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int[] toIntArray(int[] array) {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized void close() {
		// The null check makes a second close a no-op; after close the table is null, so any other
		// method would throw NullPointerException.
		if (table != null) {
			table.close();
			table = null;
		}
	}

	/**
	 * Asked with the proposed new length after nextPrime; returning false makes rehash throw
	 * RehashRejectedException.
	 */
	public interface RehashPolicy {
		boolean shouldRehash(int newCapacity);
	}

	public static class RehashRejectedException extends RuntimeException {
	}

	/**
	 * Subclass with the same constructors that also closes its table from finalize when collected
	 * without an explicit close.
	 */
	static class DefaultIntHashSet extends IntHashSet {

		DefaultIntHashSet(IntHashFunction hashFunction, int initialCapacity,
		                  int growthMode, double growthFactor, int growthChunk, double loadFactor) {
			super(hashFunction, initialCapacity, growthMode, growthFactor, growthChunk, loadFactor);
		}

		DefaultIntHashSet(int initialCapacity, int growthMode, double growthFactor, int growthChunk, double loadFactor) {
			super(initialCapacity, growthMode, growthFactor, growthChunk, loadFactor);
		}

		/**
		 * Implicitly calls the no-argument constructor, so it starts at DEFAULT_CAPACITY.
		 */
		DefaultIntHashSet() {
		}

		DefaultIntHashSet(IdSet initialElements) {
			super(initialElements);
		}

		DefaultIntHashSet(int[] values) {
			super(values);
		}

		DefaultIntHashSet(int initialCapacity) {
			super(initialCapacity);
		}

		DefaultIntHashSet(double loadFactor) {
			super(loadFactor);
		}

		DefaultIntHashSet(int initialCapacity, double loadFactor) {
			super(initialCapacity, loadFactor);
		}

		DefaultIntHashSet(int initialCapacity, double loadFactor, double growthFactor) {
			super(initialCapacity, loadFactor, growthFactor);
		}

		DefaultIntHashSet(int initialCapacity, double loadFactor, int growthChunk) {
			super(initialCapacity, loadFactor, growthChunk);
		}

		DefaultIntHashSet(IntHashFunction hashFunction) {
			super(hashFunction);
		}

		DefaultIntHashSet(IntHashFunction hashFunction, int initialCapacity) {
			super(hashFunction, initialCapacity);
		}

		DefaultIntHashSet(IntHashFunction hashFunction, double loadFactor) {
			super(hashFunction, loadFactor);
		}

		DefaultIntHashSet(IntHashFunction hashFunction, int initialCapacity, double loadFactor) {
			super(hashFunction, initialCapacity, loadFactor);
		}

		DefaultIntHashSet(IntHashFunction hashFunction, int initialCapacity, double loadFactor, double growthFactor) {
			super(hashFunction, initialCapacity, loadFactor, growthFactor);
		}

		DefaultIntHashSet(IntHashFunction hashFunction, int initialCapacity, double loadFactor, int growthChunk) {
			super(hashFunction, initialCapacity, loadFactor, growthChunk);
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			close();
		}
	}

}
