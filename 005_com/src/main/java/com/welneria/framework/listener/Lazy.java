/*
 * A value created on demand that reports whether it exists yet.
 */
package com.welneria.framework.listener;

public interface Lazy<T> {
    boolean isCreated();

    T get();
}
