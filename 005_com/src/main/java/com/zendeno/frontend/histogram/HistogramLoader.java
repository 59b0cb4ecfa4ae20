/*
 * Builds a value histogram for one metric over every event that passes the filters. Each reading
 * thread keeps its own SampleCounter, keyed by thread id and attached to the reader's cache, so
 * values are buffered without locking. When a counter holds FLUSH_THRESHOLD values, it is drained
 * into the shared Histogram under the map's lock and then reset. After collection, each counter's
 * remaining values are drained into the histogram, and its snapshot becomes the result.
 */
package com.zendeno.frontend.histogram;

import com.zendeno.core.model.events.ProgressListener;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.util.collections.SampleIterator;
import com.zendeno.core.util.collections.counters.SampleCounter;
import com.zendeno.core.util.collections.counters.SampleCounterImpl;
import com.zendeno.frontend.settings3.HistogramColumn;
import com.zendeno.frontend.filter.Filter;
import com.zendeno.frontend.eventcalc.AsyncCalculation;
import com.zendeno.frontend.eventcalc.EventCalculationBase;
import com.zendeno.frontend.eventcalc.EventsView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.openjdk.jmc.common.item.IItem;

public class HistogramLoader extends EventCalculationBase<HistogramResult> {

	/**
	 * Caps the bucket count; Histogram widens its buckets to stay within this limit.
	 */
	private static final int MAX_BUCKETS = 1000;
	private static final int FLUSH_THRESHOLD = 100000;
	private final HistogramColumn range;

	public HistogramLoader(EventsView frontend, HistogramColumn range) {
		super(frontend);
		this.range = range;
	}

	@Override
	protected HistogramResult compute(AsyncCalculation.CacheKey key, Future<HistogramResult> future, ProgressListener opts) {
		Histogram histogram = new Histogram(MAX_BUCKETS);
		Map<Long, SampleCounter> flushedBuckets = Collections.synchronizedMap(new HashMap<>());

		collectEvents(range.getAccessorKey(), range.getMetric(), getAccessorFilter(), new CallTreeNode2(0L, (short) 0), opts,
			cache -> cache.setCounter(flushedBuckets.computeIfAbsent(Thread.currentThread().getId(), threadId -> new SampleCounterImpl(FLUSH_THRESHOLD))),
			(cache, callStackFrame, values, value) -> {
				SampleCounter counter = cache.getCounter();
				counter.add(value);
				
				if (counter.getCount() == FLUSH_THRESHOLD) {
					// Histogram has no locking of its own, so flushes from different threads are
					// serialized on the shared map.
					synchronized (flushedBuckets) {
						SampleIterator iterator = counter.iterator();
						while (iterator.hasNext()) {
							histogram.add(iterator.next());
						}
					}
					counter.reset();
				}
			});
		
		flushedBuckets.values().forEach(counter -> {
			SampleIterator iterator = counter.iterator();
			while (iterator.hasNext()) {
				histogram.add(iterator.next());
			}
		});

		return histogram.snapshot();
	}

	@Override
	protected Filter<IItem> getAccessorFilter() {
		return new HistogramFilter(range, null);
	}
}
