/*
 * Adds a settable int position to the arrays inherited from ArrayState.
 */
package com.zendeno.frontend.heap.walker.state;

public class IndexedState
extends ArrayState {
    private int position;

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
