/*
 * Orders monitor records by ascending start time. Long.compare avoids the overflow that
 * subtracting two long times could cause. loadEvents sorts stored events with it.
 */
package com.zendeno.frontend.locking;

import com.zendeno.core.model.MonitorRecord;

import java.util.Comparator;

class EventStartOrderComparator
        implements Comparator
{
    final MonitorGraph owner;

    EventStartOrderComparator(MonitorGraph owner)
    {
        this.owner = owner;
    }

    public int compareStart(MonitorRecord monitor1, MonitorRecord monitor2)
    {
        return Long.compare(monitor1.getTime(), monitor2.getTime());
    }

    @Override
    public int compare(Object monitor1, Object monitor2) {
        return compareStart((MonitorRecord)monitor1, (MonitorRecord)monitor2);
    }
}
