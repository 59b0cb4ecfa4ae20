/*
 * Value that can report whether it exists yet and be fetched.
 */
package com.welneria.framework.f;

public interface LazyValue<T> {

    boolean isInstantiated();

    T get();
}
