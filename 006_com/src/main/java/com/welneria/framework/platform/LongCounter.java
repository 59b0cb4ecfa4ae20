/*
 * Mutable long holder for counting through a shared reference; it starts at zero and increment
 * wraps on overflow.
 */
package com.welneria.framework.platform;

public class LongCounter {
    private long value;

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public void increment() {
        value++;
    }

}
