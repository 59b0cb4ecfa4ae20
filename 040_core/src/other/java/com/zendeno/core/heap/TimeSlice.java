/*
 * Pairs a timestamp with a list of samples, and compares, equates and hashes slices by timestamp
 * alone, so two slices taken at the same time are equal whatever their samples.
 */
package com.zendeno.core.heap;

import java.util.ArrayList;
import java.util.List;

public class TimeSlice
    implements Comparable
{
    private long timestamp;
    /**
     * The constructor replaces this initial list with its argument, and getSamples returns that
     * same list.
     */
    private List<Sample> samples = new ArrayList<Sample>();

    public TimeSlice( long timestamp, List<Sample> samples )
    {
        this.timestamp = timestamp;
        this.samples = samples;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public List<Sample> getSamples()
    {
        return samples;
    }

    public Sample findSample( long metricId )
    {
        for( Sample s: samples )
        {
            if ( s.getTimestamp() == metricId )
                return s;
        }

        return null;
    }

    public boolean equals( Object o )
    {
        if ( this == o )
            return true;
        if ( o == null || getClass() != o.getClass() )
            return false;

        TimeSlice that = ( TimeSlice ) o;
        if ( this.timestamp != that.timestamp )
            return false;

        return true;
    }

    public int hashCode()
    {
        return ( int ) ( this.timestamp ^ ( this.timestamp >>> 32 ) );
    }

    /**
     * Returns the sign of the timestamp difference, e.g. 100 against 40 gives 1, and equal
     * timestamps give 0.
     */
    public int compareTimestamps( TimeSlice b )
    {
        if ( this.timestamp - b.timestamp > 0 )
            return 1;

        if ( this.timestamp - b.timestamp < 0 )
            return -1;

        return 0;
    }

    /**
     * Casts its argument, so comparing with anything other than a TimeSlice throws
     * ClassCastException.
     */
    public int compareTo( Object arg0 )
    {
        return compareTimestamps( ( TimeSlice ) arg0 );
    }
}
