/*
 * Adds an int index alongside the position and arrays inherited from IndexedState.
 */
package com.zendeno.frontend.heap.walker.state;

public class IntState
extends IndexedState {
    private int index;

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
