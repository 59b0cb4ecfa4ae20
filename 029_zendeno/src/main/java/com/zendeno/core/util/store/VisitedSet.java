package com.zendeno.core.util.store;

import java.util.BitSet;

/**
 * Marks heap item indices as visited during one walk; closing it frees the marks.
 */
public class VisitedSet implements AutoCloseable {

    private BitSet visited;

    public VisitedSet(int capacity) {
        visited = new BitSet(Math.max(capacity, 0));
    }

    /**
     * Marks the index; false when it was marked already.
     */
    public boolean add(int index) {
        if (visited.get(index)) {
            return false;
        }
        visited.set(index);
        return true;
    }

    @Override
    public void close() {
        visited = new BitSet(0);
    }
}
