package com.zendeno.core.util;

import java.util.function.Consumer;

/**
 * A slot that holds one value at a time, for resources that are replaced by newer ones: putting a
 * value in hands the one it replaces to a callback, which closes it.
 */
public final class Closer<T> {

    private T value;

    /**
     * Stores the value and passes the previous one (null if the slot was empty) to the callback,
     * under the slot's lock, so that two replacements never close the same value twice.
     */
    public synchronized void replace(T newValue, Consumer<T> onPrevious) {
        T previous = value;
        value = newValue;
        onPrevious.accept(previous);
    }
}
