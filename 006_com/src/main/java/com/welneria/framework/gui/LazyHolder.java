package com.welneria.framework.gui;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Creates its object on first use: views and panels that are costly to build are made only when
 * they are shown. Actions can wait for the object to be created.
 */
public class LazyHolder<T> {

    private final Supplier<? extends T> factory;
    /**
     * The actions waiting for the object, with their priorities; they run in the order of the
     * priorities, lowest first.
     */
    private final List<Map.Entry<Integer, Consumer<? super T>>> pending = new ArrayList<>();
    private T value;

    public LazyHolder(Supplier<? extends T> factory) {
        this.factory = factory;
    }

    /**
     * The object, created now if it was not yet; the actions waiting for it run then.
     */
    public T get() {
        if (value == null) {
            value = factory.get();
            List<Map.Entry<Integer, Consumer<? super T>>> actions = new ArrayList<>(pending);
            pending.clear();
            actions.sort(Map.Entry.comparingByKey());
            for (Map.Entry<Integer, Consumer<? super T>> action : actions) {
                action.getValue().accept(value);
            }
        }
        return value;
    }

    public boolean isCreated() {
        return value != null;
    }

    public boolean isInitialized() {
        return isCreated();
    }

    /**
     * Runs the action on the object if it has been created; does nothing otherwise.
     */
    public void ifCreated(Consumer<? super T> action) {
        if (value != null) {
            action.accept(value);
        }
    }

    public void ifInitialized(Consumer<? super T> action) {
        ifCreated(action);
    }

    /**
     * Runs the action on the object now if it has been created, else when it is created.
     */
    public void whenCreated(Consumer<? super T> action) {
        onCreated(0, action);
    }

    public void onCreated(Consumer<? super T> action) {
        onCreated(0, action);
    }

    /**
     * Runs the action on the object now if it has been created, else when it is created, before
     * the actions of higher priority values.
     */
    public void onCreated(int priority, Consumer<? super T> action) {
        if (value != null) {
            action.accept(value);
        } else {
            pending.add(new AbstractMap.SimpleEntry<>(priority, action));
        }
    }

    /**
     * The function applied to the object if it has been created, else the default.
     */
    public <R> R selectOrDefault(R defaultValue, Function<? super T, ? extends R> function) {
        return value != null ? function.apply(value) : defaultValue;
    }
}
