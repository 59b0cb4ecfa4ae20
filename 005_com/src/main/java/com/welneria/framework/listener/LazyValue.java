/*
 * Holds a value that a factory produces on first request, and lets callers register listeners that
 * run once the value exists. getOrCreate checks the field without locking, then initialize
 * rechecks it under the instance lock through createIfAbsent and setValue. Only the call that
 * stores a non-null value notifies listeners, highest priority first. The static helpers visit or
 * observe only values that already exist and never trigger creation. System properties can log
 * timing, dump stacks or force creation in the constructor.
 */
package com.welneria.framework.listener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public class LazyValue<T> implements Lazy<T> {
    public static final int PRIORITY_HIGH = 100;
    public static final int PRIORITY_NORMAL = 0;
    public static final int PRIORITY_LOW = -100;
    private static final boolean DEBUG_LAZY_STACKTRACE = Boolean.getBoolean("ejt.debugLazyStacktrace");
    private static final boolean DEBUG_LAZY = DEBUG_LAZY_STACKTRACE || Boolean.getBoolean("ejt.debugLazy");
    private static final boolean DISABLE_LAZY = Boolean.getBoolean("ejt.disableLazy");

    public static <T> void forEachCreated(Collection<? extends LazyValue<? extends T>> values, Consumer<T> consumer) {
        for (T value : createdValues(values)) {
            consumer.accept(value);
        }
    }

    /**
     * Registers a normal-priority listener on each value and discards the returned Removal
     * handles, so these listeners cannot be removed later; values that already exist get the
     * consumer immediately.
     */
    public static <T> void onEachCreated(Collection<? extends LazyValue<T>> values, Consumer<T> consumer) {
        for (LazyValue<T> value : values) {
            value.onCreated(consumer);
        }
    }

    /**
     * Returns a reusable Iterable. Each iterator() call streams the collection afresh and filters
     * on hasValue, so values created later are included and iterating creates nothing.
     */
    public static <T> Iterable<? extends T> createdValues(Collection<? extends LazyValue<? extends T>> values) {
        return iterableOf(() -> values.stream()
                            .filter(LazyValue::hasValue)
                            .map(LazyValue::getOrCreate)
                            .iterator());
    }

    private static <T> Iterable<T> iterableOf(IteratorSupplier<T> supplier) {
        return supplier::create;
    }

    @FunctionalInterface
    private interface IteratorSupplier<T> {
        Iterator<T> create();
    }

    public interface Factory<T> {
        T create();
    }

    public interface Removal {
        void remove();
    }

    /**
     * Pairs a consumer with its priority; the natural order is ascending priority, which
     * notifyListeners reverses.
     */
    private static class Listener<T> implements Comparable {
        private int priority;

        private Consumer<? super T> consumer;

        public Listener(int priority, Consumer<? super T> consumer) {
            this.priority = priority;
            this.consumer = consumer;
        }

        public int comparePriority(Listener<T> listener) {
            return Integer.compare(priority, listener.priority);
        }

        @Override
        public int compareTo(Object o) {
            return comparePriority((Listener) o);
        }
    }

    private Factory<T> factory;
    private T value;
    private boolean forced;
    private boolean traceStack;

    private List<Listener<T>> listeners = new ArrayList<>();

    public LazyValue(Factory<T> singleton) {
        this.factory = singleton;
        // With ejt.disableLazy set, the factory runs here, before any listener can be registered.
        if (DISABLE_LAZY) {
            getOrCreate();
        }
    }

    @Override
    public boolean isCreated() {
        return hasValue();
    }

    @Override
    public T get() {
        return getOrCreate();
    }

    /**
     * Always print the creation time when the object is created.
     */
    public LazyValue<T> markForced() {
        forced = true;
        return this;
    }

    /**
     * Always print a stack trace when the object is created.
     */
    public LazyValue<T> markForcedWithTrace() {
        traceStack = true;
        forced = true;
        return this;
    }

    public boolean hasValue() {
        return value != null;
    }

    /**
     * Returns the value, creating it with the factory if necessary.
     */
    public T getOrCreate() {
        if (value == null) {
            long time = System.currentTimeMillis();
            // initialize returns false when another thread already set the value or the factory
            // returned null. A null result leaves the value unset, so the next call runs the
            // factory again. The logged time includes listener notification.
            if (initialize()) {
                notifyListeners();
                if (DEBUG_LAZY || forced) {
                    System.err.println(describe() + " in " + (System.currentTimeMillis() - time) + " ms");
                    if (DEBUG_LAZY_STACKTRACE || traceStack) {
                        Thread.dumpStack();
                    }
                }
            }
        }
        return value;
    }

    protected String describe() {
        return "instantiated " + typeName();
    }

    protected String typeName() {
        // Calls getClass on the value, so this works only once the value exists, as it does when
        // describe runs after creation.
        return value.getClass().getName();
    }

    protected boolean initialize() {
        synchronized (this) {
            // Check again with synchronization.
            return createIfAbsent();
        }
    }

    protected boolean createIfAbsent() {
        if (hasValue()) {
            return false;
        } else {
            return setValue(factory.create());
        }
    }

    protected boolean setValue(T value) {
        this.value = value;
        return value != null;
    }

    protected void notifyListeners() {
        // Reverse order puts higher numbers first: PRIORITY_HIGH (100), then PRIORITY_NORMAL (0),
        // then PRIORITY_LOW (-100). Listeners of equal priority keep registration order because
        // List.sort is stable. The list is not cleared afterwards.
        listeners.sort(Comparator.<Listener<T>>reverseOrder());
        for (Listener<T> listener : listeners) {
            ifCreated(listener.consumer);
        }
    }

    /**
     * Calls <code>consumer</code> with the value of this lazy value if it has a value.
     *
     * @return <code>true</code> if a value is present
     */
    public boolean ifCreated(Consumer<? super T> consumer) {
        if (hasValue()) {
            consumer.accept(value);
            return true;
        }
        return false;
    }

    /**
     * Returns keyDefault without calling the mapper while the value does not exist, so this never
     * triggers creation.
     */
    public <R> R mapIfCreated(R keyDefault, Function<T, R> mapper) {
        if (hasValue()) {
            return mapper.apply(getOrCreate());
        }
        return keyDefault;
    }

    /**
     * The given listener is either activated immediately if the instance already exists or once it
     * is created with {@link #getOrCreate()}.
     */
    public Removal onCreated(Consumer<? super T> listener) {
        return onCreatedWithPriority(PRIORITY_NORMAL, listener);
    }

    public Removal onCreatedWithPriority(int priority, Consumer<? super T> listener) {
        // If the value exists, the listener runs at once and null is returned instead of a
        // Removal, so callers must check for null before removing.
        if (ifCreated(listener)) {
            return null;
        }
        Listener<T> holder = new Listener<>(priority, listener);
        listeners.add(holder);
        return () -> listeners.remove(holder);
    }

}
