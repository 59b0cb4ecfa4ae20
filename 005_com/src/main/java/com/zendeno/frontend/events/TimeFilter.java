/*
 * Filters events by start time within a long range, offset by the start time given at
 * construction. It is titled with the start-time column label and scaled with automatic time
 * units.
 */
package com.zendeno.frontend.events;

import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.d.display.StatisticsUnit;
import com.zendeno.frontend.filter.AbstractLongRangeFilter;
import com.zendeno.frontend.filter.Filter;
import com.zendeno.frontend.filter.LongRange;
import com.zendeno.display.units.ScaleOption;
import com.zendeno.display.units.TimeScale;

public abstract class TimeFilter<T> extends AbstractLongRangeFilter<T> {
	private final long startTime;

	public TimeFilter(LongRange range, long startTime, Runnable onChange) {
		super(range, onChange);
		this.startTime = startTime;
	}

	@Override
	public boolean isEquivalent(Filter<T> other) {
		// Any other TimeFilter counts as equivalent, whatever its range or start time.
		return other instanceof TimeFilter;
	}

	@Override
	public String columnTitle() {
		return CommonMessages.getString("event.start.time.label");
	}

	@Override
	public String expressionText() {
		return "timeFilter";
	}

	@Override
	protected long offset() {
		// The construction-time start time is reported as the offset for the range.
		return startTime;
	}

	@Override
	protected ScaleOption defaultScale() {
		return TimeScale.AUTOMATIC;
	}

	@Override
	protected StatisticsUnit units() {
		return StatisticsUnit.TIME;
	}
}
