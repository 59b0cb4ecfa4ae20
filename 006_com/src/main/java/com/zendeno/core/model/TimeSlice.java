/*
 * Groups IdEntryList entries under one timestamp. Equality, hashing and ordering all use the
 * timestamp alone, so slices with the same time but different entries count as equal and sort
 * together.
 */
package com.zendeno.core.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TimeSlice implements Comparable {

    private long timestamp;
    /**
     * The constructor replaces this initial list with the list it is given and keeps that
     * reference.
     */
    private List entries = new ArrayList();


    public TimeSlice(long timestamp, List entries) {
        this.timestamp = timestamp;
        this.entries = entries;
    }

    public long getTimestamp() {
        return timestamp;
    }


    public List getEntries() {
        return entries;
    }



    /**
     * Searches linearly, comparing each entry's unboxed id with id, and returns the first match,
     * or null when none matches or the list is empty.
     */
    public IdEntryList findEntry(long id) {
        for (Iterator it = entries.iterator(); it.hasNext();) {
            IdEntryList entry = (IdEntryList) it.next();
            if (entry.getId().longValue() == id) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimeSlice timeSlice = (TimeSlice) o;

        if (timestamp != timeSlice.timestamp) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of the timestamp into the low 32 bits.
        return (int) (timestamp ^ (timestamp >>> 32));
    }


    /**
     * Returns 1, -1 or 0 from the sign of the difference; for example, 500 compared with 200 gives
     * 1.
     */
    public int compareTimestamp(TimeSlice timeSlice) {
        if (timestamp - timeSlice.timestamp > 0) return 1;
        if (timestamp - timeSlice.timestamp < 0) return -1;
        return 0;
    }


    /**
     * Casts its argument, so comparing with anything other than a TimeSlice throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object slice) {
        return compareTimestamp((TimeSlice) slice);
    }
}
