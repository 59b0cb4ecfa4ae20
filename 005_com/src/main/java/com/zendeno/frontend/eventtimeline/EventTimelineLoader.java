/*
 * Counts the events that pass every active filter and bins their start times into a per-second
 * histogram spanning the recording. compute walks the selected event types through the browser
 * data. For each field layout it resolves the filters once, builds a start-time extractor and a
 * per-thread view of the shared histogram, and returns a per-event callback. A matched event
 * either adds its second to the histogram or, if it lacks a start time, raises the miss count.
 * Both counts are stored on the built result.
 */
package com.zendeno.frontend.eventtimeline;

import com.zendeno.core.analysis.heapquery.Histogram;
import com.zendeno.core.base.AgentConnection;
import com.zendeno.core.model.events.ProgressListener;
import com.zendeno.core.field.accessor.EventEntry;
import com.zendeno.core.field.accessor.EventTimes;
import com.zendeno.core.field.accessor.JfrEventReader;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.filter.Filter;
import com.zendeno.frontend.views.jfr.JfrEventBrowserView;
import com.zendeno.frontend.eventcalc.AsyncCalculation;
import com.zendeno.frontend.eventcalc.EventCalculationBase;
import com.zendeno.frontend.eventcalc.EventsView;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;

import org.openjdk.jmc.common.item.IItem;

public class EventTimelineLoader extends EventCalculationBase<EventTimelineResult> {

	public EventTimelineLoader(EventsView frontend) {
		super(frontend);
	}

	@Override
	protected EventTimelineResult compute(AsyncCalculation.CacheKey key, Future<EventTimelineResult> future, ProgressListener opts) {
		Histogram<EventTimelineResult> histogram = newCollector();

		JfrEventBrowserView browser = getDataModel();
		EventsView eventsView = getFrontend();
		Filter<IItem> filter = getAccessorFilter();

		LongAdder matchCount = new LongAdder();
		LongAdder missCount = new LongAdder();

		browser.getBrowserData().collectEvents(browser.getSelectedAccessors(), new CallTreeNode2(0L, (short) 0), opts, (callStackFrame, cache) -> {
			List fields = eventsView.resolveFields(cache, filter);
			EventTimes valueExtractor = EventTimes.create(cache.getFields());
			Histogram<EventTimelineResult> threadHistogram = histogram.forThread();

			return values -> {
				// Checked for each event so that a cancelled calculation stops the read promptly.
				if (isCancelled(future)) {
					return JfrEventReader.EventAction.ABORT;
				}

				boolean matches = EventsView.matchesAll(fields, values);

				if (matches) {
					matchCount.increment();
					long startTime = eventsView.toTicks(valueExtractor.getStartTime(values));
					// Long.MIN_VALUE from toTicks marks a missing start time, so such an event is
					// counted both as a match and as a miss.
					if (startTime != Long.MIN_VALUE) {
						threadHistogram.add(toSeconds(startTime));
					}
					else {
						missCount.increment();
					}
				}

				// SKIP is returned for every event that is not aborted.
				return JfrEventReader.EventAction.SKIP;
			};
		});

		EventTimelineResult result = histogram.build(EventTimelineResult::new);
		result.setMatchCount(matchCount.longValue());
		result.setMissCount(missCount.longValue());

		return result;
	}

	private Histogram<EventTimelineResult> newCollector() {
		EventsView view = getFrontend();
		// The expected event count is the sum of totals over the selected event types. The bounds
		// are the connection's start and end times converted by toSeconds.
		long matchingEvents = view.getHost().getSelectedAccessors().stream().mapToLong(EventEntry::getTotal).sum();

		AgentConnection connection = ((FrontendContext) view.getContext()).getConnection();
		int duration = toSeconds(connection.getStartTime());
		int maxSecond = toSeconds(connection.getEndTime());
		return Histogram.create(matchingEvents, duration, maxSecond);
	}

	private int toSeconds(long startTime) {
		// Integer division truncates, so 12_345 becomes 12.
		return (int) (startTime / 1000);
	}

	@Override
	protected Filter<IItem> getAccessorFilter() {
		return new EventTimelineFilter(getFrontend(), null, 0, null);
	}
}
