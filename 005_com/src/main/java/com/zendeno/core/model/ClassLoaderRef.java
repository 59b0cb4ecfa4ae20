/*
 * Wraps a class loader reference as a LongValue, built with or without a starting value.
 */
package com.zendeno.core.model;

public class ClassLoaderRef extends LongValue {

    public ClassLoaderRef(long value) {
        super(value);
    }

    public ClassLoaderRef() {
    }
}
