/*
 * Holds one int array and two HeapItem arrays as a SelectionContext, through plain getters and
 * setters that store and return the given array references without copying them.
 */
package com.zendeno.frontend.heap.walker.state;

import com.zendeno.frontend.heap.walker.SelectionContext;
import com.zendeno.core.heap2.HeapItem;

public class ArrayState
extends SelectionContext {
    /**
     * Stays null until setInts is called, and nothing here ties its length to either HeapItem
     * array.
     */
    private int[] ints;
    private HeapItem[] firstObjects;
    private HeapItem[] secondObjects;

    public int[] getInts() {
        return this.ints;
    }

    public void setInts(int[] ints) {
        this.ints = ints;
    }

    public HeapItem[] getFirstObjects() {
        return this.firstObjects;
    }

    public void setFirstObjects(HeapItem[] firstObjects) {
        this.firstObjects = firstObjects;
    }

    public HeapItem[] getSecondObjects() {
        return this.secondObjects;
    }

    public void setSecondObjects(HeapItem[] secondObjects) {
        this.secondObjects = secondObjects;
    }
}
