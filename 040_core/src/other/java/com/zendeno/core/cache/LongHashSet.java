package com.zendeno.core.cache;

import com.zendeno.core.util.primitive.AllocTreeCursor;
import com.zendeno.core.util.primitive.IntIterator;
import com.zendeno.core.util.primitive.RefStorageEntry;
import com.zendeno.core.util.primitive.hash.LinearProbing;
import com.zendeno.core.util.primitive.sets.AbstractLongSet;
import com.zendeno.core.util.primitive.sets.ObjectMarkSet;
import com.zendeno.core.util.primitive.sets.ObjectMarkSetImpl;

import java.util.Collection;

/**
 * Implements a memory efficient set of longs where the size of every element entry should
 * be not more than 4 bytes.
 */
public class LongHashSet extends AbstractLongSet
{
	private final ObjectMarkSet set;

	/**
	 * Creates an empty set.
	 */
	public LongHashSet() {
		set = new ObjectMarkSetImpl();
	}

	/**
	 * Creates a set backed by an existing set.
	 * @param set a set.
	 */
	public LongHashSet(ObjectMarkSet set) {
		this.set = set;
	}

	/**
	 * Creates a set from a collection of arbitrary numbers.
	 * 
	 * @param integers a collection of numbers.
	 */
	public LongHashSet(Collection<Long> integers) {
		this();
		for (Long i: integers)
			addValue(i);
	}

	/**
	 * Creates a set from another long set.
	 * 
	 * @param longSet a long set.
	 */
	public LongHashSet(RefStorageEntry longSet) {
		this();
		addAll(longSet);
	}
	
	public LongHashSet(int bucketCount, int deletionBufferSize) {
		// Load factor is fixed at 0.75; bucketCount and deletionBufferSize pass unchanged to the
		// backing set.
		set = new ObjectMarkSetImpl(LinearProbing.DEFAULT, bucketCount, 0.75, deletionBufferSize);
	}

	/**
	 * Adds a number to the set.
	 */
	public boolean addValue(long value) {
		// The value is cast to int, so only its low 32 bits are stored: 5 and 0x100000005L are the
		// same element.
		return set.add((int)value);
	}

	/**
	 * Deletes all entries.
	 */
	public void clearAll() {
		set.clear();
	}

	/**
	 * Removes a number from the set.
	 */
	public boolean removeValue(long value) {
		// Same cast as addValue, so removing 0x100000005L removes 5.
		return set.remove((int)value);
	}
	
	/**
	 * Iterates over the numbers.
	 */
	public IntIterator cursor() {
		// The iterator only adapts the backing cursor; its remove deletes from this set.
		final AllocTreeCursor source = set.cursor();
		return new IntIterator() {
			public boolean hasNext() {return source.hasNext();}
			public long next() {
				return source.next();
			}
			public void remove() {
				source.remove();
			}
		};
	}

	public boolean containsValue(long value) {
		return set.contains((int)value);
	}

	public int count() {
		return set.size();
	}

	public void trim() {
		set.trim();
	}

}
