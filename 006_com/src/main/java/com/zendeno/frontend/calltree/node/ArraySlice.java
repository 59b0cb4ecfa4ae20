/*
 * Read-only list view over a run of an existing array starting at offset. It can be lengthened one
 * element at a time without copying.
 */
package com.zendeno.frontend.calltree.node;

import java.util.AbstractList;

public class ArraySlice extends AbstractList {
    private Object[] elements;
    private int offset;
    private int length;

    public ArraySlice(Object[] elements, int offset, int length) {
        this.elements = elements;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public Object get(int index) {
        if (index >= length) {
            throw new IndexOutOfBoundsException(String.valueOf(index) + " >= " + length);
        }
        return elements[offset + index];
    }

    @Override
    public int size() {
        return length;
    }

    public void grow() {
        ++length;
    }

    /**
     * Returns the element just past the slice, at offset plus length, and throws when that runs
     * off the array. ClassCallNode compares it with an incoming call to decide whether growing
     * keeps the slice contiguous.
     */
    public Object getLastElement() {
        int index = offset + length;
        if (index >= elements.length) {
            throw new IndexOutOfBoundsException(String.valueOf(index) + " >= " + elements.length);
        }
        return elements[index];
    }
}
