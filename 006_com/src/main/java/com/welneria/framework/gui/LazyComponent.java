package com.welneria.framework.gui;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A component of a view that is created on first use.
 */
public class LazyComponent<T> extends LazyHolder<T> {

    public LazyComponent(Supplier<? extends T> factory) {
        super(factory);
    }

    /**
     * Runs the listener on the component when it is created, or now if it has been, before the
     * listeners of higher priority values.
     */
    public void addCreationListener(int priority, Consumer<? super T> listener) {
        onCreated(priority, listener);
    }
}
