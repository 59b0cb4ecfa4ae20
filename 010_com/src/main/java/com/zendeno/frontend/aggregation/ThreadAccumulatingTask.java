/*
 * Sums the table's aggregate columns over all matching events in one pass, keeping a separate
 * running-total array per processing thread and merging the arrays at the end. aggregate builds
 * the row collector: its init step attaches the calling thread's array to each processing context,
 * and its consumer adds a row count and the per-column deltas. collect then folds every array into
 * the columns and a total count.
 */
package com.zendeno.frontend.aggregation;

import com.zendeno.agent.util.collections.GrowableLongArray;
import com.zendeno.agent.util.collections.LongArray;
import com.zendeno.core.recording.events.processing.AggregationProcessor;
import com.zendeno.core.settings.query.QuerySettings;
import com.zendeno.frontend.views.events.aggregation.columns.AggregateColumn;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadAccumulatingTask extends QueryTask<AggregationResult> {
    /**
     * Keyed by thread id, so each thread that initializes a processing context gets its own array,
     * created on first use.
     */
    private final Map<Long, LongArray> accumulators
            = Collections.synchronizedMap(new HashMap<>());

    /**
     * Only the AggregateColumn entries of the table model, in table order, and that order sets the
     * bucket layout.
     */
    private final List<AggregateColumn> rows;

    public ThreadAccumulatingTask(AggregationView context, QuerySettings config) {
        super(context, config);

        this.rows = ((EventTableModel) getContext().getTableModel()).getColumns().stream()
                .filter(e -> e instanceof AggregateColumn)
                .map(e -> (AggregateColumn) e).toList();

        initKey();
    }

    public List<AggregateColumn> getRows() {
        return rows;
    }

    protected AggregationProcessor aggregate(CollectionsKey key, QuerySettings config) {
        return createCollector(
                rows.stream().map(AggregateColumn::getAggregationSpec).toList(),
                getRowFilter(),
                context -> context.setAccumulator(accumulators.computeIfAbsent(Thread.currentThread().threadId(),
                        id -> newAccumulator(rows.size()))),
                (context, extendedAccessorFactory, row, deltas) -> {
                    LongArray buckets = context.getAccumulator();
                    // Slot 0 counts matching rows, and slot i+1 accumulates deltas[i] for column
                    // i.
                    buckets.set(0, buckets.get(0) + 1);
                    for (int i = 0; i < deltas.length; i++) {
                        buckets.set(i + 1, buckets.get(i + 1) + deltas[i]);
                    }
                }
        );
    }

    @Override
    protected AggregationProcessor aggregate(Object key, QuerySettings config) {
        return aggregate((CollectionsKey) key, config);
    }

    /**
     * Example with one column and two threads holding [3, 10] and [2, 5]: totalCount is 5, and the
     * column receives addValue(10) and addValue(5), in the map's iteration order.
     */
    protected AggregationResult collectTotals() {
        long totalCount = 0L;
        for (LongArray buckets : accumulators.values()) {
            totalCount += buckets.get(0);
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).addValue(buckets.get(i + 1));
            }
        }
        return new AggregationResult(rows, totalCount);
    }

    // Slot 0 holds the event count, followed by one sum per column.
    private static GrowableLongArray newAccumulator(int columnCount) {
        GrowableLongArray buckets = new GrowableLongArray(columnCount + 1);
        // The add calls, not the capacity, create the slots, so every index the consumer reads
        // with get already holds zero.
        buckets.add(0L);
        for (int i = 0; i < columnCount; i++) {
            buckets.add(0L);
        }
        return buckets;
    }

    @Override
    protected Object collect() {
        return collectTotals();
    }
}
