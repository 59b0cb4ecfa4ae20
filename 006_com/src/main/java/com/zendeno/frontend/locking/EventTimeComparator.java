package com.zendeno.frontend.locking;

import com.zendeno.core.model.MonitorRecord;

import java.util.Comparator;

/**
 * Orders MonitorRecord objects by ascending time. Entries with equal times compare as 0, so a
 * sorted set keeps only one of them.
 */
class EventTimeComparator implements Comparator
{
    final MonitorGraph owner;

    EventTimeComparator(MonitorGraph owner)
    {
        this.owner = owner;
    }

    public int compareByTime(MonitorRecord event1, MonitorRecord event2)
    {
        return Long.compare(event1.getTime(), event2.getTime());
    }

    public int compare(Object o1, Object o2)
    {
        return compareByTime((MonitorRecord)o1, (MonitorRecord)o2);
    }
}
