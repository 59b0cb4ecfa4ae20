package com.zendeno.core.heap2;

/**
 * A heap value that counts instances and sums their shallow size.
 */
public interface CountedValue {

    long getInstanceCount();

    long getShallowSize();
}
