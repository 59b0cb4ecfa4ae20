/*
 * A growable array of HeapNodes that takes each node at most once between resets. The check is
 * done by setting the node's own visited flag, and reset clears those flags so the same nodes can
 * be gathered again.
 */
package com.zendeno.core.aggregation;

import java.util.Arrays;

class NodeBuffer {

    private int capacity;
    private HeapNode[] items;
    private int size;

    public NodeBuffer(int capacity) {
        this.items = new HeapNode[capacity];
        this.capacity = capacity;
    }

    public NodeBuffer() {
        this(10);
    }

    /**
     * Grows by half: a capacity of 10 becomes 15. If that is still below minCapacity, minCapacity
     * is used, so a capacity of 0 grows to 1.
     */
    private void ensureCapacity(int minCapacity) {
        int oldCapacity = capacity;
        int newCapacity = oldCapacity + (oldCapacity >> 1);
        if (newCapacity - minCapacity < 0) {
            newCapacity = minCapacity;
        }

        items = Arrays.copyOf(items, newCapacity);
        capacity = newCapacity;
    }

    /**
     * Because the flag lives on the node, a node still held by any other buffer that has not been
     * reset is refused here too.
     */
    public boolean tryAdd(HeapNode node) {
        if (node.markVisited()) {

            if (size >= capacity) {
                ensureCapacity(size + 1);
            }

            items[size++] = node;

            return true;
        }

        return false;
    }

    /**
     * Only size is cleared, not the array entries; unmarking first lets the same nodes be added
     * again on the next pass.
     */
    public void reset() {

        int processed = size;
        HeapNode[] buf = items;

        for (int i = 0; i < processed; i++) {
            buf[i].unmarkVisited();
        }

        size = 0;
    }
}
