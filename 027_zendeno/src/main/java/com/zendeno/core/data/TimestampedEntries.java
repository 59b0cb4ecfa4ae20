/*
 * Groups a list of TimestampedEntry objects under one timestamp. Equality, hashing and ordering
 * use only that timestamp, so two groups with the same time but different entries are equal. The
 * constructor replaces the default empty list with the one passed in, so the caller's list is
 * shared and a null argument leaves entries null.
 */
package com.zendeno.core.data;

import java.util.ArrayList;
import java.util.List;

public class TimestampedEntries implements Comparable {
    private long timestamp;
    private List<TimestampedEntry> entries = new ArrayList<TimestampedEntry>();

    public TimestampedEntries(long timestamp, List<TimestampedEntry> entries) {
        this.timestamp = timestamp;
        this.entries = entries;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<TimestampedEntry> getEntries() {
        return entries;
    }

    public TimestampedEntry findEntry(long objectId) {
        for (TimestampedEntry timestampedEntry : entries) {
            if (timestampedEntry.getTimestamp().longValue() == objectId) {
                return timestampedEntry;
            }
        }
        return null;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimestampedEntries that = (TimestampedEntries) o;

        if (timestamp != that.timestamp) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return (int) (timestamp ^ (timestamp >>> 32));
    }


    /**
     * Returns only -1, 0 or 1, so 500 compared against 200 gives 1.
     */
    public int compareTimestamp(TimestampedEntries o) {
        if (timestamp - o.timestamp > 0) {
            return 1;
        } else if (timestamp - o.timestamp < 0) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int compareTo(Object o) {
        return compareTimestamp((TimestampedEntries) o);
    }
}
