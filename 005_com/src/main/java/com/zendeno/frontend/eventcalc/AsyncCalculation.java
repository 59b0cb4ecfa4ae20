/*
 * Runs an event calculation either inline or on a shared single-thread background executor, and
 * remembers the last key and result so that a repeated request is answered from cache. calculate
 * builds a key from the host's selected event entries and the frontend's filters. It cancels any
 * unfinished task started by any instance, because lastTask is static, and hands back a
 * CompletableFuture that compute's result completes. Subclasses supply buildKey and compute;
 * compute gets the pending future so it can poll isCancelled. forEachEvent streams matching
 * events, each with a metric value, to a RowConsumer.
 */
package com.zendeno.frontend.eventcalc;

import com.zendeno.core.model.events.ProgressListener;
import com.zendeno.core.field.accessor.EventEntry;
import com.zendeno.core.field.accessor.EventTimes;
import com.zendeno.core.field.accessor.JfrEventReader;
import com.zendeno.core.field.accessor.TypedFieldAccessor;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.frontend.views.jfr.JfrEventBrowserView;
import com.zendeno.frontend.filter.Filter;
import com.zendeno.frontend.settings3.HistogramMetric;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.unit.IQuantity;
import org.openjdk.jmc.flightrecorder.JfrAttributes;

/**
 * Base class for event calculations that may run in the background and cache their last result
 *
 * @param <R> the result type
 * @param <K> the cache key type, must implement equals
 */
public abstract class AsyncCalculation<R, K> {
    /**
     * Set the system property zendeno.slowJfrCalculation to true to force every calculation onto
     * the background executor and add a cancellable two second delay before completion.
     */
    public static final boolean SLOW_CALCULATION = Boolean.getBoolean("zendeno.slowJfrCalculation");
    /**
     * One core thread and an unbounded queue, so background calculations from all instances run
     * one at a time in submission order.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>()
    );
    /**
     * Future handed out by the latest calculate call on this instance; runCalculation and
     * forEachEvent read it to detect cancellation.
     */
    private CompletableFuture<R> pending;
    /**
     * lastKey is recorded when a computation starts and lastResult when one completes; the cached
     * result is reused only when a new key equals lastKey.
     */
    private K lastKey;
    private R lastResult;
    private EventsView frontend;
    /**
     * Static, so a new calculation from any instance cancels whichever task is still unfinished.
     */
    private static CompletableFuture<?> lastTask;

    /**
     * Polls every 100 ms and blocks the caller until the executor has no running task and nothing
     * queued.
     */
    public static void awaitIdle() {
        while (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {

            }
        }
    }

    public AsyncCalculation(EventsView frontend) {
        this.frontend = frontend;
    }

    /**
     * Host browser view of the frontend, the source of the selected entries and of the event data.
     */
    protected JfrEventBrowserView getDataModel() {
        return frontend.getHost();
    }

    protected EventsView getFrontend() {
        return frontend;
    }

    /**
     * Receives each matching event from forEachEvent: its entry's method cache, its times, its raw
     * field values and the metric value.
     */
    public interface RowConsumer {
        void consume(JfrEventReader.MethodDescCache ct, EventTimes eventTimes, Object[] values, long value);
    }

    /**
     * Equality compares both lists through their equals, while hashCode uses sources only; this
     * stays consistent because equal keys always have equal sources.
     */
    public static class CacheKey {
        private final List<EventEntry> sources;
        private final List<Filter<IItem>> keys;

        public CacheKey(List<EventEntry> sources, List<Filter<IItem>> keys) {
            this.sources = sources;
            this.keys = keys;
        }

        protected List<EventEntry> getSources() {
            return sources;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            // The exact class match stops a subclass with extra fields from equaling a plain
            // CacheKey; subclasses extend the comparison in sameKey.
            if (o == null || getClass() != o.getClass()) return false;
            return sameKey((CacheKey) o);
        }

        protected boolean sameKey(CacheKey other) {
            return Objects.equals(sources, other.sources) && Objects.equals(keys, other.keys);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sources);
        }
    }

    /**
     * Turns the current selection and filters into a key; Objects.equals on keys decides whether
     * work is reused.
     */
    protected abstract K buildKey(List<EventEntry> sources, List<Filter<IItem>> filter);


    /**
     * canceled is null for inline runs and is the pending future for background runs, which
     * implementations poll through isCancelled.
     */
    protected abstract R compute(K key, Future<R> canceled, ProgressListener options);

    public CompletableFuture<R> calculate(ProgressListener options) {
        List<EventEntry> sources = getDataModel().getSelectedAccessors();
        List<Filter<IItem>> listener = frontend.getFilters(getAccessorFilter());
        K currentKey = buildKey(sources, listener);

        // Only an unfinished task matters: this instance's own pending task for an equal key is
        // shared, and any other is cancelled, which for a CompletableFuture marks it without
        // interrupting the worker.
        if (lastTask != null && !lastTask.isDone()) {
            // are we already working on this particular key?
            if (lastTask == pending && Objects.equals(currentKey, lastKey)) {
                return pending;
            }
            lastTask.cancel(true);
        }
        // A fresh future is made even on a cache hit, and lastTask points at it so the next call
        // can cancel it.
        lastTask = pending = new CompletableFuture<>();

        R cached = lastResult;
        // Example: two calls with the same selection and filters and nothing changed between them
        // complete the second future at once with the cached result.
        if (cached != null && Objects.equals(currentKey, lastKey)) {
            pending.complete(cached);
        } else {
            // The key is stored before computing, so a later call with the same key can join the
            // running task.
            lastKey = currentKey;
            if (isSlow(sources)) {
                executor.execute(() -> runCalculation(currentKey, options));
            } else {
                // Inline path: compute runs on the caller thread without a cancellation future, so
                // the returned future is already complete.
                complete(compute(currentKey, null, options));
            }
        }
        return pending;
    }

    /**
     * Background when the debug property is set or the reader reports a large event set.
     */
    protected boolean isSlow(List<EventEntry> sources) {
        return SLOW_CALCULATION || JfrEventReader.hasLargeEventSet(sources);
    }

    /**
     * Default adds no extra filter to frontend.getFilters; subclasses override it to narrow the
     * filters.
     */
    protected Filter<IItem> getAccessorFilter() {
        return null;
    }

    protected boolean isCancelled(Future<R> canceled) {
        return canceled != null && canceled.isCancelled();
    }

    /**
     * Worker-side body: it completes only if the future was not cancelled meanwhile, so a
     * superseded result does not reach lastResult.
     */
    private void runCalculation(K key, ProgressListener options) {
        R result = compute(key, pending, options);

        if (SLOW_CALCULATION) {
            try {
                // Twenty sleeps of 100 ms make the two second delay, with cancellation checked
                // after each.
                for (int n = 0; n < 20; n++) {
                    Thread.sleep(100);
                    if (pending.isCancelled()) {
                        break;
                    }
                }
            } catch (InterruptedException f) {
                throw new RuntimeException(f);
            }
        }

        if (!pending.isCancelled()) {
            complete(result);
        }
    }

    private void complete(R result) {
        lastResult = result;
        pending.complete(result);
    }

    /**
     * For each selected entry under node, resolves that entry's filters and, when key is given, a
     * typed accessor for that field, then passes the entry's method cache to consumer before its
     * events are walked.
     */
    protected void forEachEvent(IAccessorKey<IQuantity> key, HistogramMetric metric, Filter<IItem> filter, CallTreeNode2 node, ProgressListener options, Consumer<JfrEventReader.MethodDescCache> consumer, RowConsumer rowConsumer) {
        JfrEventBrowserView dataModel = getDataModel();
        dataModel.getBrowserData().collectEvents(dataModel.getSelectedAccessors(), node, options, (sampleCount, accessor) -> {
            List<Filter<IItem>> accessorFilters = frontend.getAccessorFilters(accessor, filter);
            EventTimes times = EventTimes.create(accessor.getFields());

            String keyIdentifier;
            TypedFieldAccessor<IQuantity> accessor2;
            if (key != null) {
                // copy variable into effectively final ones
                keyIdentifier = key.getIdentifier();
                accessor2 = TypedFieldAccessor.forIdentifier(keyIdentifier, key.getContentType(), accessor.getFields());
            } else {
                keyIdentifier = null;
                accessor2 = null;
            }

            consumer.accept(accessor);

            // SKIP after consuming means rows are read but not kept as items; ABORT ends the walk
            // once this instance's pending future is cancelled.
            return eventValues -> {
                if (isCancelled(pending)) {
                    return JfrEventReader.EventAction.ABORT;
                }
                if (EventsView.matches(accessorFilters, eventValues)) {
                    long eventValue = eventValue(eventValues, keyIdentifier, metric, times, accessor2);
                    rowConsumer.consume(accessor, times, eventValues, eventValue);
                }
                return JfrEventReader.EventAction.SKIP;
            };
        });
    }

    /**
     * EVENT_COUNT counts each event as 1 and never touches keyIdentifier, so key may be null for
     * that metric; any other metric needs a non-null key. Duration is taken from EventTimes
     * instead of a field accessor.
     */
    private static long eventValue(Object[] eventValues, String keyIdentifier, HistogramMetric metric, EventTimes times, TypedFieldAccessor<IQuantity> accessor) {
        if (metric == HistogramMetric.EVENT_COUNT) {
            return 1L;
        }
        IQuantity quantity;
        if (keyIdentifier.equals(JfrAttributes.DURATION.getIdentifier())) {
            quantity = times.getDuration(eventValues);
        } else {
            quantity = accessor.get(eventValues);
        }
        return metric.toLongValue(quantity);
    }
}
