/*
 * Presents a set of long values on top of an IntSet by narrowing each long to int on add, contains
 * and remove, and widening each int back to long on iteration. Size, clear and compact go straight
 * to the backing set, so an IntSet passed to the constructor is shared and sees every change.
 */
package com.zendeno.core.util.collections;

import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.primitives.LongIterator;
import com.zendeno.core.util.primitives.ValueSummary;
import com.zendeno.core.util.primitives.hashing.IntHashing;
import com.zendeno.core.util.primitives.sets.IntHashSet;
import com.zendeno.core.util.primitives.sets.IntSet;
import com.zendeno.core.util.primitives.sets.LongSetBase;

import java.util.Collection;

/**
 * Set of long values backed by an int set; values are stored as ints.
 */
public class LongSet extends LongSetBase {
    private final IntSet set;

    public LongSet() {
        set = new IntHashSet();
    }

    public LongSet(IntSet set) {
        this.set = set;
    }

    /**
     * Elements are unboxed and added one at a time, so a null element throws NullPointerException.
     */
    public LongSet(Collection<Long> set){
        this();
        for(long l : set){
            add(l);
        }
    }

    public LongSet(ValueSummary set){
        this();
        addAll(set);
    }

    public LongSet(int initialCapacity, int sizeLimit){
        // The load factor is fixed at 0.75; sizeLimit is handed to IntHashSet unchanged.
        set = new IntHashSet(IntHashing.DEFAULT, initialCapacity, 0.75, sizeLimit);
    }

    @Override
    public boolean add(long val){
        // The cast keeps only the low 32 bits, so for example 4294967297L is stored and found as
        // 1.
        return set.add((int)val);
    }

    @Override
    public void clear() {
        set.clear();
    }

    @Override
    public boolean contains(long val){
        return set.contains((int)val);
    }

    @Override
    public LongIterator longIterator(){
        final IntIterator iterator = set.intIterator();
        return new LongIterator(){
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public long next() {
                return iterator.next();
            }

            @Override
            public void remove() {
                iterator.remove();
            }
        };
    }

    @Override
    public boolean remove(long val){
        return set.remove((int)val);
    }

    @Override
    public int size() {
        return set.size();
    }

    @Override
    public void compact() {
        set.compact();
    }
}
