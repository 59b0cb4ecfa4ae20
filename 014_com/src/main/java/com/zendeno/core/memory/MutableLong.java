/*
 * Holds a long in a public field that any holder of the object can change in place; toString
 * prints the bare number.
 */
package com.zendeno.core.memory;

public class MutableLong {

    public long value;

    public MutableLong() {
    }

    public MutableLong(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
