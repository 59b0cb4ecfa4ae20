/*
 * Runs a keyed query over the event browser's selected events, either inline or on one shared
 * background thread, and delivers the value through a CompletableFuture. A subclass builds the key
 * from the selected collections and row filters, and it supplies compute. start chooses the inline
 * or the queued path, and runAsync then starts any attached subtasks and queues the work. finish
 * drops the value if the selection or filters changed in the meantime. createCollector builds row
 * processors that read one long per column and stop once the result future is cancelled, and tasks
 * compare equal by runtime class and key.
 */
package com.zendeno.frontend.aggregation;

import com.zendeno.core.recording.events.EventCollection;
import com.zendeno.core.recording.events.EventProcessing;
import com.zendeno.core.recording.events.ExtendedAccessorFactory;
import com.zendeno.core.recording.events.RowAccessor;
import com.zendeno.core.recording.events.processing.AggregationProcessor;
import com.zendeno.core.recording.events.processing.ProcessingCanceledException;
import com.zendeno.core.recording.events.processing.ProcessingContext;
import com.zendeno.core.settings.query.QuerySettings;
import com.zendeno.frontend.base.aggregation.AggregationSpec;
import com.zendeno.frontend.base.aggregation.AggregationType;
import com.zendeno.frontend.data.table.filter.row.model.RowFilter;
import com.zendeno.frontend.views.jfr.JfrEventBrowser;

import java.util.ArrayList;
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

public abstract class AsyncQueryTask<R, K> {
    /**
     * Read once from the JVM system property; when true, every task takes the background path and
     * execute adds a delay of up to two seconds.
     */
    public static final boolean slowCalculation = Boolean.getBoolean("zendeno.slowJfrCalculation");

    /**
     * One worker thread with an unbounded queue is shared by all tasks of every subclass, so
     * queued queries run one after another in submission order.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor (
            1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()
    );

    private AggregationView context;
    private QuerySettings config;
    private K key;
    private CompletableFuture<R> result;
    /**
     * Set by start only on the background path and queued by runAsync, so nothing runs in the
     * background until runAsync is called after start.
     */
    private Runnable pending;
    /**
     * Tasks that are started before this one is queued; subclasses fold their processors into this
     * task's processing pass through collectSubtaskResults and finishSubtasks.
     */
    private List<AggregationTask> subtasks;

    /**
     * Polls every 100 ms until the worker has no active task and nothing is queued; interrupts are
     * swallowed, so the loop only ends when the executor drains.
     */
    public static void awaitIdle() {
        while (executor.getActiveCount() > 0 || ! executor.getQueue().isEmpty()) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) { }
        }
    }

    /**
     * The key stays null unless a subclass returns true from shouldInitOnConstruct or calls
     * initKey itself; subclasses call it once their own fields are set, because buildKey may read
     * them.
     */
    public AsyncQueryTask(AggregationView context, QuerySettings config) {
        this.context = context;
        this.config = config;
        this.subtasks = new ArrayList<>();

        if (shouldInitOnConstruct()) {
            initKey();
        }
    }

    /**
     * Captures the selection and filters as they are now; finish later compares this against a
     * freshly built key to detect changes.
     */
    protected void initKey() {
        this.key = computeKey();
    }

    protected boolean shouldInitOnConstruct() {
        return false;
    }

    protected abstract K buildKey(List<EventCollection> eventCollections,
            List<RowFilter<IItem>> rowFilters);

    /**
     * future is null on the inline path and is the task's result future on the background path, so
     * implementations can poll it for cancellation.
     */
    protected abstract R compute(K key, Future<R> future);

    protected JfrEventBrowser getStore() {
        return context.getEventBrowser();
    }

    public AggregationView getContext() {
        return context;
    }

    protected K getKey() {
        return key;
    }

    protected QuerySettings getConfig() {
        return config;
    }

    public void setConfig(QuerySettings config) {
        this.config = config;
    }

    public CompletableFuture<R> getResult() {
        return result;
    }

    /**
     * Only the first call creates the future, and later calls return the same one. Example: for a
     * small selection with slowCalculation off, compute runs here on the caller's thread with a
     * null future, and the returned future is already completed or cancelled.
     */
    public CompletableFuture<R> start() {
        if (result == null) {
            result = new CompletableFuture<>();

            if (requiresAsync()) {
                pending = () -> execute(key);
            }
            else {
                finish(compute(key, null));
            }
        }

        return result;
    }

    /**
     * Does nothing unless start chose the background path. Subtasks are started first, so their
     * processors exist when compute collects them.
     */
    public void runAsync() {
        if (pending != null) {
            for (AggregationTask subtask : subtasks) {
                subtask.start();
            }
            executor.execute(pending);
        }
    }

    protected List<EventCollection> getEventCollections() {
        return getStore().getSelectedEvents();
    }

    private K computeKey() {
        return buildKey(getEventCollections(), context.getRowFilters(getRowFilter()));
    }

    /**
     * Evaluated in start against the collections selected at that moment.
     */
    public boolean requiresAsync() {
        return slowCalculation || EventProcessing.isLarge(getEventCollections());
    }

    protected RowFilter<IItem> getRowFilter() {
        return null;
    }

    /**
     * A null future, as on the inline path, counts as never cancelled.
     */
    protected boolean isCancelled(Future<R> future) {
        return future != null && future.isCancelled();
    }

    /**
     * Runs on the shared worker thread; compute receives result itself, so its row handlers can
     * abort once the future is cancelled.
     */
    private void execute(K key) {
        R r = compute(key, result);

        // Debug delay of 20 sleeps of 100 ms each, cut short as soon as the future is cancelled.
        if (slowCalculation) {
            try {
                for (int i = 0;  i < 20;  i ++) {
                    Thread.sleep(100L);
                    if (result.isCancelled()) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        // A future cancelled during computation is left cancelled rather than completed.
        if (! result.isCancelled()) {
            finish(r);
        }
    }

    /**
     * Rebuilds the key from the current selection and filters. If it no longer equals the key the
     * value was computed for, the future is cancelled instead of completed, so callers do not
     * receive a value for an outdated selection.
     */
    protected void finish(R r) {
        if (computeKey().equals(key)) {
            result.complete(r);
        }
        else {
            result.cancel(true);
        }
    }

    protected AggregationProcessor createCollector(
            List<AggregationSpec> columns,
            RowFilter<IItem> rowFilter,
            Consumer<ProcessingContext> init,
            RowConsumer eventConsumer)
    {
        // Each relevant event context gets its own handler. The filter rows, the extended accessor
        // factory and the per-column accessors are resolved once per context, init is called with
        // that context, and the returned lambda then runs for each row.
        return new AggregationProcessor((accessorFactory, relevant) -> {
            List filteredRows = context.getEventFilters(relevant, rowFilter);
            ExtendedAccessorFactory extendedAccessorFactory = ExtendedAccessorFactory.create(relevant.getEventType());

            int size = columns.size();
            List<String> identifiers = new ArrayList<>(size);
            List accessors = new ArrayList<>(size);

            // identifiers and accessors stay index-aligned with columns; a column without an
            // accessor key gets null in both lists.
            for (AggregationSpec column : columns) {
                IAccessorKey accessorKey = column.getAccessorKey();
                if (accessorKey != null) {
                    String identifier = accessorKey.getIdentifier();
                    identifiers.add(identifier);
                    accessors.add(RowAccessor.create(
                            identifier, accessorKey.getContentType(), relevant.getEventType()
                    ));
                }
                else {
                    identifiers.add(null);
                    accessors.add(null);
                }
            }

            init.accept(relevant);

            // A fresh deltas array per row holds one value per column, in column order, and is
            // handed to eventConsumer.
            return row -> {
                long[] deltas = new long[size];

                // Cancellation is checked before each row, so a cancelled query ends the
                // processing pass by throwing.
                if (isCancelled(result)) {
                    throw new ProcessingCanceledException();
                }

                // Rows rejected by the view's filters produce no call to eventConsumer.
                if (AggregationView.matches(filteredRows, row)) {
                    for (int i = 0; i < size; i++) {
                        deltas[i] = readValue(
                                row, identifiers.get(i), columns.get(i).getAggregationType(),
                                extendedAccessorFactory, (RowAccessor<IQuantity>) accessors.get(i)
                        );
                    }
                    eventConsumer.consume(relevant, extendedAccessorFactory, row, deltas);
                }
            };
        });
    }

    /**
     * An EVENT_COUNT column contributes 1 per row without reading any attribute. The duration
     * attribute is read through the extended factory instead of the column accessor, every other
     * attribute uses the accessor, and the aggregation type turns the quantity into a long.
     */
    private static long readValue(Object[] row, String identifier, AggregationType aggregationType,
            ExtendedAccessorFactory extendedAccessorFactory, RowAccessor<IQuantity> accessor) {
        if (aggregationType == AggregationType.EVENT_COUNT) {
            return 1L;
        }

        IQuantity value;
        if (identifier.equals(JfrAttributes.DURATION.getIdentifier())) {
            value = extendedAccessorFactory.getDuration(row);
        } else {
            value = accessor.getValue(row);
        }
        return aggregationType.toLong(value);
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact same runtime class, so tasks of different subclasses with equal keys
        // still compare unequal.
        if (obj instanceof AsyncQueryTask && obj.getClass() == getClass()) {
            AsyncQueryTask other = (AsyncQueryTask) obj;
            return Objects.equals(key, other.key);
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    public void addSubtask(AggregationTask subtask) {
        subtasks.add(subtask);
    }

    /**
     * Passed to the processing call so that subtask processors run in the same pass over the
     * events as this task's own processor.
     */
    protected List<AggregationProcessor> collectSubtaskResults() {
        return subtasks.stream().map(AggregationTask::getProcessor).toList();
    }

    protected void finishSubtasks() {
        for (AggregationTask subtask : subtasks) {
            subtask.finishProcessing();
        }
    }

    /**
     * Called once for each row that passes the filters, with deltas[i] holding the value read for
     * column i.
     */
    public interface RowConsumer {
        void consume(ProcessingContext collector, ExtendedAccessorFactory extendedAccessorFactory,
                Object[] row, long[] delta);
    }

    /**
     * Identifies a query by the event collections and row filters it ran over.
     */
    public static class CollectionsKey {
        private final List<EventCollection> eventCollections;
        private final List<RowFilter<IItem>> rowFilters;

        public CollectionsKey(List<EventCollection> eventCollections,
                List<RowFilter<IItem>> rowFilters) {
            this.eventCollections = eventCollections;
            this.rowFilters = rowFilters;
        }

        protected List<EventCollection> getEventCollections() {
            return eventCollections;
        }

        /**
         * Final and exact-class, so subclasses can extend equality only through matchesKey, and a
         * subclass key never equals a base key.
         */
        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            CollectionsKey other = (CollectionsKey) obj;
            return matchesKey(other);
        }

        protected boolean matchesKey(CollectionsKey key) {
            return Objects.equals(eventCollections, key.eventCollections)
                    && Objects.equals(rowFilters, key.rowFilters);
        }

        @Override
        public int hashCode() {
            // Hashes only the collections; this stays consistent with equals, because equal keys
            // always have equal collections.
            return Objects.hash(eventCollections);
        }

        @Override
        public String toString() {
            return "CollectionsKey{" +
                    "entireTreeEventCollections=" + eventCollections +
                    ", rowFilters=" + rowFilters +
                    '}';
        }
    }
}
