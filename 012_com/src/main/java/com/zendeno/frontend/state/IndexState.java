/*
 * Adds one integer value to the selection state, 0 until it is set.
 */
package com.zendeno.frontend.state;

public class IndexState extends SelectionState {

    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
