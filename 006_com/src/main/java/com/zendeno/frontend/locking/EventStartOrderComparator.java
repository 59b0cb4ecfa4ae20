package com.zendeno.frontend.locking;

import com.zendeno.core.model.MonitorEntry;

import java.util.Comparator;

/**
 * Sorts loaded events by start time, same ordering as EventStartComparator; equal starts compare
 * equal.
 */
class EventStartOrderComparator
        implements Comparator
{
    final LockingHistoryGraph owner;

    EventStartOrderComparator(LockingHistoryGraph owner)
    {
        this.owner = owner;
    }

    public int compareStart(MonitorEntry monitor1, MonitorEntry monitor2)
    {
        return Long.compare(monitor1.getTime(), monitor2.getTime());
    }

    @Override
    public int compare(Object monitor1, Object monitor2) {
        return compareStart((MonitorEntry)monitor1, (MonitorEntry)monitor2);
    }
}
