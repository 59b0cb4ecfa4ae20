/*
 * Restricts events to those whose start time lies in a selected range, for both ways the browser
 * checks an event. A parsed IItem goes through toValue and toTime, which look up the start-time
 * accessor in a per-filter AccessorCache and let the owning EventsView read it. A raw field array
 * goes through matches, which needs applyContext to have built an EventTimes extractor for the
 * reader's field layout first.
 */
package com.zendeno.frontend.eventtimeline;

import com.zendeno.core.field.accessor.EventTimes;
import com.zendeno.core.field.accessor.JfrEventReader;
import com.zendeno.frontend.filter.LongRange;
import com.zendeno.frontend.views.common.events.BaseEventFilter;
import com.zendeno.frontend.views.jfr.AccessorCache;
import com.zendeno.frontend.eventcalc.EventFilter;
import com.zendeno.frontend.eventcalc.EventsView;

import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.item.IMemberAccessor;
import org.openjdk.jmc.common.unit.IQuantity;
import org.openjdk.jmc.flightrecorder.JfrAttributes;

/**
 * Filters events by their start time.
 */
public class EventTimelineFilter extends BaseEventFilter implements EventFilter {

	private EventsView owner;
	private AccessorCache accessors = new AccessorCache();
	private EventTimes valueExtractor;

	public EventTimelineFilter(EventsView owner, LongRange range, long offset, Runnable onChange) {
		super(range, offset, onChange);
		this.owner = owner;
	}

	protected long toTime(IItem item) {
		IMemberAccessor<IQuantity, IItem> accessor = accessors.getAccessor(item, JfrAttributes.START_TIME);
		return owner.readTime(accessor, item);
	}

	@Override
	public void applyContext(JfrEventReader.MethodDescCache cache) {
		valueExtractor = EventTimes.create(cache.getFields());
	}

	@Override
	public boolean matches(Object[] eventContext) {
		// valueExtractor is null until applyContext has run. An event without a start time never
		// matches.
		IQuantity startTime = valueExtractor.getStartTime(eventContext);
		if (startTime != null) {
			return matches(owner.toLongValue(startTime));
		}

		return false;
	}

	@Override
	protected long toValue(Object evaluatorContext) {
		return toTime((IItem) evaluatorContext);
	}
}
