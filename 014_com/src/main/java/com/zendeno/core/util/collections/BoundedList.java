/*
 * A list whose add(T) can silently drop a first run of values, then throws OverflowException
 * rather than grow past a set capacity.
 */
package com.zendeno.core.util.collections;

import java.util.ArrayList;

/**
 * A list that throws when more values than a given limit are added.
 */
public class BoundedList<T> extends ArrayList<T> {
    private int capacity;
    /**
     * Number of upcoming add calls to drop while still returning true; zero unless set by the
     * constructor.
     */
    private int skipBudget;

    public static class OverflowException extends RuntimeException {}

    public BoundedList(int capacity) {
        this.capacity = capacity;
    }

    public BoundedList(int capacity, int skipBudget) {
        this.capacity = capacity;
        this.skipBudget = skipBudget;
    }

    @Override
    public boolean add(T t) {
        if (skipBudget > 0) {
            skipBudget--;
            return true;
        }
        // A capacity of zero or less turns the limit off.
        if (capacity > 0 && size() == capacity) {
            throw new OverflowException();
        }
        return super.add(t);
    }

    public void setCapacity(int newCapacity) {
        this.capacity = newCapacity;
    }
}
