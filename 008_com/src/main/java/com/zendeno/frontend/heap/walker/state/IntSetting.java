/*
 * Extends ArrayState with one int value that stays 0 until setValue is called.
 */
package com.zendeno.frontend.heap.walker.state;

public class IntSetting
extends ArrayState {
    private int value;

    public int getValue() {
        return this.value;
    }

    public void setValue(int result) {
        this.value = result;
    }
}
