/*
 * Adapts an OpenAddressIntSet, whose table lives off-heap, to the project's IntSet interface by
 * forwarding each call to it. close releases that table, and the set can't be used after that.
 */
package com.zendeno.core.util.intset;

import it.unimi.dsi.fastutil.ints.IntIterator;

/**
 * Set abstraction that uses an {@link OpenAddressIntSet underlying set} which is stored off-heap.
 */
public class HashIntSet implements IntSet, AutoCloseable {

    private final OpenAddressIntSet set;

    /**
     * @see OpenAddressIntSet#OpenAddressIntSet()
     */
    public HashIntSet() {
        this.set = new OpenAddressIntSet();
    }

    /**
     * @see OpenAddressIntSet#OpenAddressIntSet(int)
     */
    public HashIntSet(int capacity) {
        // The capacity goes through OpenAddressIntSet's own checks, so a negative value throws
        // IllegalArgumentException.
        this.set = new OpenAddressIntSet(capacity);
    }

    /**
     * @see OpenAddressIntSet#setRehashPolicy(OpenAddressIntSet.RehashPolicy)
     */
    public HashIntSet withRehashPolicy(OpenAddressIntSet.RehashPolicy policy) {
        // Returns this for chaining; once a policy rejects a growth step, the add that triggered
        // it throws RehashRejectedException.
        set.setRehashPolicy(policy);
        return this;
    }

    @Override
    public int size() {
        return set.size();
    }

    @Override
    public void insert(int value) {
        // Same as add but drops the flag; OpenAddressIntSet stores 0 internally under
        // Integer.MIN_VALUE, so inserting Integer.MIN_VALUE itself throws
        // IllegalArgumentException.
        set.add(value);
    }

    @Override
    public boolean add(int value) {
        return set.add(value);
    }

    @Override
    public boolean addAll(it.unimi.dsi.fastutil.ints.IntSet set) {
        return this.set.addAll(set);
    }

    @Override
    public void clear() {
        set.clear();
    }

    @Override
    public boolean contains(int value) {
        return set.contains(value);
    }

    @Override
    public boolean containsAll(it.unimi.dsi.fastutil.ints.IntSet set) {
        return this.set.containsAll(set);
    }

    @Override
    public boolean isEmpty() {
        return set.isEmpty();
    }

    @Override
    public IntIterator iterator() {
        return set.iterator();
    }

    @Override
    public boolean rem(int value) {
        // The wrapped set's remove throws UnsupportedOperationException, so rem never removes
        // anything.
        return set.remove(value);
    }

    @Override
    public boolean removeAll(it.unimi.dsi.fastutil.ints.IntSet set) {
        return this.set.removeAll(set);
    }

    @Override
    public boolean retainAll(it.unimi.dsi.fastutil.ints.IntSet set) {
        return this.set.retainAll(set);
    }

    @Override
    public int[] toIntArray() {
        return set.toIntArray();
    }

    @Override
    public int[] toArray(int[] into) {
        // The wrapped set does not support this either and throws UnsupportedOperationException.
        return set.toArray(into);
    }

    @Override
    public void close() {
        set.close();
    }
}
