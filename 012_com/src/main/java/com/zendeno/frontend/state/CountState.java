/*
 * Adds a count to the selection state, starting at 0.
 */
package com.zendeno.frontend.state;

public class CountState extends SelectionState {

    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
