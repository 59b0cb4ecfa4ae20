package com.zendeno.core.util.collections;

import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * A collection that holds at most a given number of elements, in the order they were added.
 * Adding beyond the limit pushes out the oldest element, which the adding call returns.
 */
public class BoundedCollection<T> extends AbstractCollection<T> {
    private final int limit;
    private final ArrayDeque<T> elements = new ArrayDeque<>();

    public BoundedCollection(int limit) {
        this.limit = limit;
    }

    /**
     * Returns the element pushed out to make room, or null while the limit is not reached.
     */
    public T addEvicting(T element) {
        elements.addLast(element);
        if (elements.size() > limit) {
            return elements.removeFirst();
        }
        return null;
    }

    @Override
    public boolean add(T element) {
        addEvicting(element);
        return true;
    }

    @Override
    public Iterator<T> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
