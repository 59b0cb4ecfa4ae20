/*
 * Mutable int holder for counting through a shared reference; it starts at zero and increment
 * wraps on overflow.
 */
package com.welneria.framework.platform;

public class IntCounter {

    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void increment() {
        value++;
    }

}
