/*
 * Adapts TimeFilter to garbage-collection records by filtering on their start time in
 * microseconds; extractValue casts, so any other object type throws ClassCastException.
 */
package com.zendeno.frontend.telemetry;

import com.zendeno.core.heap2.GarbageCollection;
import com.zendeno.frontend.events.TimeFilter;
import com.zendeno.frontend.filter.LongRange;

public class ProbeTimeLineItem
    extends TimeFilter
{

    public ProbeTimeLineItem(LongRange range, long offset, Runnable refreshCallback) {
        super(range, offset, refreshCallback);
    }

    protected long getTimestamp(GarbageCollection gc) {
        return gc.getStartTimeMicros();
    }

    @Override
    protected long extractValue(Object o) {
        return getTimestamp((GarbageCollection) o);
    }
}
