/*
 * An IntSet that forwards every operation to one IntHashSet it owns, adding only a chainable
 * rehash-policy setter and close. Because it delegates, it follows the hash set's rules:
 * Integer.MIN_VALUE is rejected, remove and toIntArray throw UnsupportedOperationException, and
 * close releases the set's table, after which the buffer's other methods would fail.
 */
package com.zendeno.core.util.intset;

import com.zendeno.core.util.collections.IdSet;
import com.zendeno.core.util.collections2.IntIterator;

public class Buffer implements IntSet, AutoCloseable {
	private final IntHashSet delegate;

	public Buffer() {
		delegate = new IntHashSet();
	}

	public Buffer(int capacity) {
		delegate = new IntHashSet(capacity);
	}

	/**
	 * Returns this so a policy can be set inline, e.g. new Buffer(100).setRehashPolicy(policy).
	 */
	public Buffer setRehashPolicy(IntHashSet.RehashPolicy rehashPolicy) {
		delegate.setRehashPolicy(rehashPolicy);
		return this;
	}

	@Override
	public int size() {
		return delegate.size();
	}

	@Override
	public void add(int value) {
		delegate.add(value);
	}

	@Override
	public boolean addIfAbsent(int value) {
		return delegate.add(value);
	}

	@Override
	public boolean contains(int value) {
		return delegate.contains(value);
	}

	@Override
	public boolean remove(int value) {
		return delegate.remove(value);
	}

	@Override
	public boolean addAll(IdSet other) {
		return delegate.addAll(other);
	}

	@Override
	public boolean addArray(int[] array) {
		return delegate.addArray(array);
	}

	@Override
	public void clear() {
		delegate.clear();
	}

	@Override
	public boolean isEmpty() {
		return delegate.isEmpty();
	}

	@Override
	public IntIterator iterator() {
		return delegate.iterator();
	}

	@Override
	public boolean containsAll(IdSet other) {
		return delegate.containsAll(other);
	}

	@Override
	public boolean removeAll(IdSet other) {
		return delegate.removeAll(other);
	}

	@Override
	public boolean retainAll(IdSet other) {
		return delegate.retainAll(other);
	}

	@Override
	public int[] toArray() {
		return delegate.toArray();
	}

	@Override
	public int[] toIntArray(int[] array) {
		return delegate.toIntArray(array);
	}

	@Override
	public void compact() {
		delegate.compact();
	}

	@Override
	public void close() {
		delegate.close();
	}
}
