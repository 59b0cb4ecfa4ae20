/*
 * A mutable box for a long that prints as its plain decimal value.
 */
package com.zendeno.core.backref.path;

public class LongHolder {
    public long value;

    public LongHolder(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
