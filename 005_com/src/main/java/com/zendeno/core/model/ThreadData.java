/*
 * Read-only view of a thread's identity, lifetime and state history in milliseconds.
 */
package com.zendeno.core.model;

public interface ThreadData {
    /**
     * Raw tick times are divided by this value to give milliseconds.
     */
    public static final long TICKS_PER_MILLI = 10000L;

    public long getId();

    public String getName();

    public int getStartMillis();

    public int getEndMillis();

    public int getEndTimeMillis();

    public int[] getStateTimes();

    public byte[] getStates();
}
