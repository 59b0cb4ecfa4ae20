/*
 * Creates a value on first request through a Factory, keeps it, then runs the listeners queued
 * before creation, highest priority first. getOrCreate checks for the value without a lock and
 * checks again inside a synchronized block, so the factory runs under the lock while listener
 * calls and timing output run after it. System properties can turn on timing lines on stderr with
 * a running total shared by all instances, stack dumps, or creation inside the constructor. The
 * static helpers visit only values that already exist.
 */
package com.welneria.framework.f;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

public class LazyInstance<T> implements LazyValue<T> {

    public static final int PRIORITY_HIGH = 100;
    public static final int PRIORITY_NORMAL = 0;
    public static final int PRIORITY_LOW = -100;

    /**
     * Stack tracing implies timing: DEBUG_LAZY is true when either property is set.
     */
    private static final boolean DEBUG_STACKTRACE = Boolean.getBoolean("ejt.debugLazyStacktrace");
    private static final boolean DEBUG_LAZY = DEBUG_STACKTRACE || Boolean.getBoolean("ejt.debugLazy");
    private static final boolean DISABLE_LAZY = Boolean.getBoolean("ejt.disableLazy");
    /**
     * Sum of timed creation times over every instance, printed after each timed creation.
     */
    private static AtomicLong totalInitMillis = new AtomicLong();

    public static <T> void forEachValue(Collection<? extends LazyInstance<? extends T>> collection, Consumer<T> fn) {
        for (Object t : instantiatedValues(collection)) {
            fn.accept((T) t);
        }
    }

    public static <T> void addListenerToAll(Collection<? extends LazyInstance<T>> collection, Consumer<T> listener) {
        for (LazyInstance<T> lazy : collection) {
            lazy.addListener(listener);
        }
    }

    /**
     * Each iterator() call streams the collection again, so a value created later shows up on the
     * next pass; getOrCreate here only returns the existing value because hasInstance filtered
     * first.
     */
    public static <T> Iterable<? extends T> instantiatedValues(Collection<? extends LazyInstance<? extends T>> collection) {
        return toIterable(() -> collection.stream()
                .filter(LazyInstance::hasInstance)
                .map(LazyInstance::getOrCreate)
                .iterator());
    }

    private static <T> Iterable<T> toIterable(IteratorSource<T> source) {
        return source::create;
    }

    /**
     * Set from overridable methods during field initialization, which runs before any subclass
     * fields are assigned, so overrides must not read subclass state.
     */
    private boolean timingEnabled = isTimingEnabledByDefault();
    private boolean dumpStackEnabled = isDumpStackEnabledByDefault();
    private Factory<T> factory;
    private List<PrioritizedConsumer<T>> listeners = new ArrayList<>();
    private T instance;

    public LazyInstance(Factory<T> factory) {
        this.factory = factory;
        // Eager mode creates the value here, before any listener can be added, so flushListeners
        // finds an empty list.
        if (DISABLE_LAZY) {
            getOrCreate();
        }
    }

    protected boolean isTimingEnabledByDefault() {
        return DEBUG_LAZY;
    }

    protected boolean isDumpStackEnabledByDefault() {
        return DEBUG_STACKTRACE;
    }

    protected void setFactory(Factory<T> factory) {
        this.factory = factory;
    }

    @Override
    public boolean isInstantiated() {
        return hasInstance();
    }

    @Override
    public T get() {
        return getOrCreate();
    }

    public LazyInstance<T> enableTiming() {
        timingEnabled = true;
        return this;
    }

    public LazyInstance<T> enableTimingAndDumpStack() {
        dumpStackEnabled = true;
        timingEnabled = true;
        return this;
    }

    protected boolean isTimingEnabled() {
        return timingEnabled;
    }

    protected boolean isDumpStackEnabled() {
        return dumpStackEnabled;
    }

    public boolean hasInstance() {
        return instance != null;
    }

    protected T peekInstance() {
        return instance;
    }

    public T getOrCreate() {
        // A null factory result leaves instance null, skips listeners and timing, and lets the
        // next call try again; only the thread whose createIfAbsent stored the value flushes
        // listeners.
        if (instance == null) {
            long started = System.currentTimeMillis();
            if (tryInstantiate()) {
                flushListeners();
                if (isTimingEnabled()) {
                    // Elapsed time covers the factory and the listener calls, since started is
                    // taken before both.
                    long elapsed = System.currentTimeMillis() - started;
                    long total = totalInitMillis.addAndGet(elapsed);
                    System.err.println(describe() + " in " + elapsed + " ms (total: " + total + " ms)");
                    if (isDumpStackEnabled()) {
                        Thread.dumpStack();
                    }
                }
            }
        }
        return instance;
    }

    protected String describe() {
        return "instantiated " + getTypeName();
    }

    protected String getTypeName() {
        // Requires a created value; in this code describe reaches it only after a successful
        // creation.
        return instance.getClass().getName();
    }

    protected boolean tryInstantiate() {
        synchronized (this) {
            return createIfAbsent();
        }
    }

    protected boolean createIfAbsent() {
        // A second caller that waited on the lock sees the stored value here and returns false, so
        // the factory is not run again.
        if (hasInstance()) {
            return false;
        } else {
            return setInstance(createInstance());
        }
    }

    protected T createInstance() {
        return factory.create();
    }

    protected boolean setInstance(T instance) {
        this.instance = instance;
        return instance != null;
    }

    // notifies pending listeners, highest priority first
    protected void flushListeners() {
        // The sort is stable, so equal priorities run in registration order; for example
        // priorities 0, 100, -100 run as 100, 0, -100.
        listeners.sort(Comparator.reverseOrder());
        for (PrioritizedConsumer<T> consumer : listeners) {
            ifInstantiated(consumer.consumer);
        }
    }

    public boolean ifInstantiated(Consumer<? super T> consumer) {
        if (hasInstance()) {
            consumer.accept(instance);
            return true;
        }
        return false;
    }

    public <R> R mapIfInstantiated(R defaultValue, Function<T,R> function) {
        if (hasInstance()) {
            return function.apply(getOrCreate());
        }
        return defaultValue;
    }

    public Registration addListener(Consumer<? super T> listener) {
        return addPrioritizedListener(PRIORITY_NORMAL, listener);
    }

    public Registration addPrioritizedListener(int priority, Consumer<? super T> listener) {
        // Once the value exists the listener runs at once and null is returned, so callers must
        // check for null before calling remove.
        if (ifInstantiated(listener)) {
            return null;
        }
        final PrioritizedConsumer<T> consumer = new PrioritizedConsumer<>(priority, listener);
        listeners.add(consumer);
        return () -> listeners.remove(consumer);
    }

    @FunctionalInterface
    private interface IteratorSource<T> {
        Iterator<T> create();
    }

    public interface Factory<T> {
        T create();
    }

    public interface Registration {
        void remove();
    }

    private static class PrioritizedConsumer<T> implements Comparable {
        private int priority;
        private Consumer<? super T> consumer;

        public PrioritizedConsumer(int priority, Consumer<? super T> consumer) {
            this.priority = priority;
            this.consumer = consumer;
        }

        public int comparePriority(PrioritizedConsumer<T> o) {
            return Integer.compare(priority, o.priority);
        }

        @Override
        public int compareTo(Object o) {
            return comparePriority((PrioritizedConsumer<T>) o);
        }
    }
}
