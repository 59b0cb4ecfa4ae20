/*
 * Carries a timeline's data points along with the number of events that matched the filters and
 * the number of those that lacked a start time. The two counts are set after construction.
 */
package com.zendeno.frontend.eventtimeline;

import com.zendeno.core.profile.DataPoint;
import com.zendeno.core.profile.SeriesData;

import java.util.List;

public class EventTimelineResult implements SeriesData {

	private final List<DataPoint> entries;
	private final int limit;
	private long matchCount;
	private long missCount;

	public EventTimelineResult(List<DataPoint> entries, int limit) {
		this.entries = entries;
		this.limit = limit;
	}

	@Override
	public List<DataPoint> getPoints() {
		return entries;
	}

	@Override
	public int size() {
		// Returns the limit passed to the constructor, not the number of points.
		return limit;
	}

	public long getMatchCount() {
		return matchCount;
	}

	public void setMatchCount(long matchCount) {
		this.matchCount = matchCount;
	}

	public long getMissCount() {
		return missCount;
	}

	public void setMissCount(long missCount) {
		this.missCount = missCount;
	}
}
