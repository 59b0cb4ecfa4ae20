/*
 * A hash set whose add(T) drops a first run of values, then throws OverflowException when a new
 * element would exceed the capacity.
 */
package com.zendeno.core.util.collections;

import java.util.HashSet;

/**
 * A Set that throws when more values than a given limit are added.
 */
public class BoundedSet<T> extends HashSet<T> {

    private int capacity;
    private int skipBudget;

    public static class OverflowException extends RuntimeException {}

    public BoundedSet(int capacity, int skipBudget) {
        this.capacity = capacity;
        this.skipBudget = skipBudget;
    }

    @Override
    public boolean add(T t) {
        if (skipBudget > 0) {
            skipBudget--;
            return true;
        }
        // An element already present may be added again at full capacity, because it does not grow
        // the set.
        if (capacity > 0 && size() == capacity && !contains(t)) {
            throw new OverflowException();
        }
        return super.add(t);
    }
}
