/*
 * Filter over event timestamps that reads each row's time from a chosen EventTimeBound, defaulting
 * to the start time; the time and callback themselves are handed to BaseFilter.
 */
package com.zendeno.frontend.views.probes.hotspot.filter;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.ui.table.columns.filter.range.ChartData;
import com.zendeno.frontend.events.view.BaseFilter;
import com.zendeno.frontend.events.view.EventTimeBound;

public class TimeColumnFilter extends BaseFilter {

	private final EventTimeBound timeSource;
	
	public TimeColumnFilter(ChartData data, long time, Runnable callback) {
		this(data, time, EventTimeBound.START_TIME, callback);
	}

	public TimeColumnFilter(ChartData data, long time, EventTimeBound timeSource,
			Runnable callback) {
		super(data, time, callback);
		this.timeSource = timeSource;
	}
	
	@Override
	protected EventTimeBound getTimeSource() {
		return timeSource;
	}

	protected long getTime(ProbeEvent event) {
		return timeSource.getTimestamp(event);
	}

	@Override
	protected long getValue(Object value) {
		// Casts the row value to ProbeEvent, then asks the time bound for that event's timestamp.
		return getTime((ProbeEvent) value);
	}
}
