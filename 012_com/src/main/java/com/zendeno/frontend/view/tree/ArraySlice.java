package com.zendeno.frontend.view.tree;

import java.util.AbstractList;

/**
 * A list backed by a contiguous range of an array that can grow by one element at a time.
 *
 * @param <T> generic type parameter
 */
public class ArraySlice<T> extends AbstractList<T>{
    /**
     * The slice covers items[offset] through items[offset + length - 1] of an array it shares with
     * its creator.
     */
    private T[] items;
    private int offset;
    private int length;

    public ArraySlice(T[] items, int offset, int length){
        this.items = items;
        this.offset = offset;
        this.length = length;
    }

    public T get(int index){
        // The index is checked against the slice length, not the array length, so reads stop at
        // the slice end.
        if (index >= length){
            throw new IndexOutOfBoundsException("" + index + " >= " + length);
        }
        return items[offset + index];
    }

    public int size(){
        return length;
    }

    public void extend(){
        // No bounds check here; callers check nextItem first so the new last element exists.
        ++length;
    }

    /**
     * Returns the array item directly after the end of the slice.
     *
     * @return the following item
     * @throws IndexOutOfBoundsException if the slice already reaches the end of the array
     */
    public T nextItem(){
        int index = offset + length;
        if (index >= items.length){
            throw new IndexOutOfBoundsException("" + index + " >= " + items.length);
        }
        return items[index];
    }
}
