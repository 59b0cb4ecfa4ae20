/*
 * Counts the query rows that pass the owner's column match and gathers their times into an
 * accumulator bounded by the frontend's time range. For each row context, newProcessor resolves
 * the matching columns, a time reader and a local accumulator. For each row it checks for
 * cancellation, counts the match, and then either adds the time or counts a skip. collectOutput
 * turns the accumulator into a ChronoResult that also carries both counters.
 */
package com.zendeno.frontend.chrono;

import com.zendeno.core.query.jfr.ColumnReader;
import com.zendeno.core.query.jfr.FilterSpec;
import com.zendeno.core.query.jfr.processing.CancelledException;
import com.zendeno.core.query.jfr.processing.RowCollector;
import com.zendeno.core.session.TimeBounds;
import com.zendeno.core.session.run.RunParams;
import com.zendeno.core.util.stats.Accumulator;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.ui.chart.base.Values;
import com.zendeno.frontend.ui.chart.table.rows.filters.RowFilter;
import com.zendeno.frontend.views.common.charts.ChronoResult;
import com.zendeno.frontend.aggregation.AsyncQueryTask;
import com.zendeno.frontend.views.jfr.aggregation.QueryOwner;
import com.zendeno.frontend.aggregation.QueryTask;

import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import org.openjdk.jmc.common.item.IItem;

public class ChronoCollector extends QueryTask {

	/**
	 * Counts every row that passed QueryOwner.matches, skipped ones included, so matchCount minus
	 * skipCount is the number of times actually added.
	 */
	private final LongAdder matchCount = new LongAdder();
	private final LongAdder skipCount = new LongAdder();
	/**
	 * Built by a field initializer, so createTotals runs during construction, after super(owner,
	 * params) and before initKey; getContext must already return the owner at that point.
	 */
	private final Accumulator<ChronoResult> totals = createTotals();

	public ChronoCollector(QueryOwner owner, RunParams params) {
		super(owner, params);
		initKey();
	}

	protected RowCollector newProcessor(AsyncQueryTask.CollectionsKey key, RunParams params) {
		QueryOwner owner = getContext();
		RowFilter filter = getRowFilter();
		// The outer lambda runs once per row context to resolve columns, the reader and the local
		// accumulator; the inner lambda it returns runs once per row.
		return new RowCollector((s, rowContext) -> {
			List list = owner.getColumns(rowContext, filter);
			ColumnReader reader = ColumnReader.of(rowContext.getColumns());
			Accumulator localTotals = totals.getLocal();
			return values -> {
				// Cancellation is checked on every row, so a cancelled query stops mid-scan by
				// throwing CancelledException out of the row loop.
				if (this.isCancelled(this.getResult())) {
					throw new CancelledException();
				} else {
					if (QueryOwner.matches(list, values)) {
						matchCount.increment();
						long y = owner.toTime(reader.read(values));
						// Long.MIN_VALUE means the row has no usable time; such rows are only counted
						if (y != Long.MIN_VALUE) {
							localTotals.add(Values.toValue(y));
						} else {
							this.skipCount.increment();
						}
					}
					return;
				}
			};
		});
	}

	protected ChronoResult collectResult() {
		ChronoResult result = totals.getOrCreate(ChronoResult::new);
		// Example: 10 matched rows, two of which read as Long.MIN_VALUE, give matchCount 10,
		// skipCount 2, and 8 values added to the totals.
		result.setMatchCount(matchCount.longValue());
		result.setSkipCount(skipCount.longValue());
		return result;
	}

	private Accumulator<ChronoResult> createTotals() {
		QueryOwner owner = getContext();
		// Sums the weights of the store's filters, so weights 3 and 5 give 8; this sum is passed
		// as the first argument to Accumulator.create, together with the frontend's time bounds
		// converted by Values.toValue.
		long sum = owner.getStore().getFilters().stream()
			.mapToLong(FilterSpec::getWeight).sum();
		TimeBounds bounds = ((Frontend) owner.getFrontend()).getTimeBounds();
		return Accumulator.create(sum, Values.toValue(bounds.getStart()), Values.toValue(bounds.getEnd()));
	}

	@Override
	protected RowFilter<IItem> getRowFilter() {
		// Sampler with no row source, zero latency and no callback; newProcessor passes it to
		// owner.getColumns when it resolves the columns.
		return new ChronoSampler(getContext(), null, 0, null);
	}

	@Override
	protected Object collectOutput() {
		return collectResult();
	}

	@Override
	protected RowCollector newProcessor(Object key, RunParams params) {
		// Casts the key, so a key that is not a CollectionsKey fails with ClassCastException.
		return newProcessor((AsyncQueryTask.CollectionsKey) key, params);
	}

}
