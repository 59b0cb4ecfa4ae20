/*
 * Builds a histogram of one column's values from query rows. Each thread appends values to its own
 * buffer, held in a synchronized map keyed by thread id. When a buffer reaches BATCH_SIZE it is
 * flushed into the single Aggregator under the map's lock and then cleared. collectOutput drains
 * what remains in every buffer into the aggregator and returns its result.
 */
package com.zendeno.frontend.histogram2;

import com.zendeno.agent.collections.primitive.ArrayLongBuffer;
import com.zendeno.agent.collections.primitive.LongBuffer;
import com.zendeno.agent.collections.primitive.LongCursor;
import com.zendeno.core.query.jfr.processing.RowCollector;
import com.zendeno.core.session.run.RunParams;
import com.zendeno.frontend.model.events.ColumnConfig;
import com.zendeno.frontend.ui.chart.table.rows.filters.RowFilter;
import com.zendeno.frontend.views.common.charts.Aggregator;
import com.zendeno.frontend.views.common.charts.HistogramResult;
import com.zendeno.frontend.aggregation.AsyncQueryTask;
import com.zendeno.frontend.views.jfr.aggregation.QueryOwner;
import com.zendeno.frontend.aggregation.QueryTask;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openjdk.jmc.common.item.IItem;

public class HistogramCollector extends QueryTask {

    /**
     * Example: 250000 rows on one thread trigger two flushes of 100000 each and leave 50000 for
     * drainResult.
     */
    private static final int BATCH_SIZE = 100000;

    private final ColumnConfig config;
    private final Aggregator aggregator;
    private final Map<Long,LongBuffer> buffers;

    public HistogramCollector(QueryOwner owner, ColumnConfig config, RunParams params) {
        super(owner, params);
        this.config = config;
        this.aggregator = new Aggregator();
        this.buffers = Collections.synchronizedMap(new HashMap<>());
        initKey();
    }

    protected RowCollector newProcessor(AsyncQueryTask.CollectionsKey key, RunParams params) {
        return createCollector(List.of(config), getRowFilter(), rowContext -> {
            // Runs once per row context: it takes this thread's buffer, creating it on first use,
            // and stores it as the context state so the row callback does not need to look it up
            // in the map.
            LongBuffer buffer = buffers.computeIfAbsent(Thread.currentThread().threadId(), id -> new ArrayLongBuffer(BATCH_SIZE));
            rowContext.setState(buffer);
        }, (rowContext, reader, row, values) -> {
            LongBuffer buffer = rowContext.getState();
            // values[0] is the only column requested, because the collector is created with
            // List.of(config).
            buffer.add(values[0]);
            // a full per-thread buffer is flushed into the shared aggregator
            if (buffer.size() == BATCH_SIZE) {
                // Locking the map serializes Aggregator.add calls coming from flushes on different
                // threads.
                synchronized (buffers) {
                    LongCursor cursor = buffer.cursor();
                    while (cursor.hasNext()) {
                        long value = cursor.nextLong();
                        aggregator.add(value);
                    }
                }
                // Clearing after the flush lets the exact-equality size check fire again on the
                // next full batch.
                buffer.clear();
            }
        });
    }

    protected HistogramResult drainResult() {
        // Adds only what each buffer still holds; flushed values were already cleared, so they are
        // not counted again here.
        buffers.values().forEach(buffer -> {
            LongCursor cursor = buffer.cursor();
            while (cursor.hasNext()) aggregator.add(cursor.nextLong());
        });
        return aggregator.getResult();
    }

    @Override
    protected RowFilter<IItem> getRowFilter() {
        return new HistogramFilter(config, null);
    }

    @Override
    protected Object collectOutput() {
        return drainResult();
    }

    @Override
    protected RowCollector newProcessor(Object key, RunParams params) {
        // Casts the key, so a key that is not a CollectionsKey fails with ClassCastException.
        return newProcessor((AsyncQueryTask.CollectionsKey) key, params);
    }

}
