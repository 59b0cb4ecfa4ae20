package com.zendeno.frontend.j.b.f.rows;

import java.util.AbstractList;

// List view on a slice of an array; the slice can grow by one element at its end.
public class ArrayWindowList<T> extends AbstractList<T> {
    private T[] items;
    private int offset;
    private int length;

    public ArrayWindowList(T[] items, int offset, int length) {
        this.items = items;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public T get(int index) {
        // Only the upper bound is checked; a negative index reaches the array and may read before
        // the window.
        if (index >= length)
            throw new IndexOutOfBoundsException("" + index + " >= " + length);
        return items[offset + index];
    }

    @Override
    public int size() {
        return length;
    }

    public void extend() {
        // Grows the window without a bound check; callers check peekEnd first so the window stays
        // inside the array.
        length++;
    }

    public T peekEnd() {
        // Returns the element just past the window, for example offset 3, length 2 gives items[5];
        // fails at the end of the array.
        int index = offset + length;
        if (index >= items.length)
            throw new IndexOutOfBoundsException("" + index + " >= " + items.length);
        return items[index];
    }
}
