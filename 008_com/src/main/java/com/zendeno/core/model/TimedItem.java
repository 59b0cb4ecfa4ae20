package com.zendeno.core.model;

public interface TimedItem {
    /**
     * Ten thousand ticks make one millisecond.
     */
    static final long TICKS_PER_MILLI = 10000;

    Long getThreadId2();

    String getThreadName2();

    /**
     * Converts from ticks to milliseconds
     */
    int getStartTimeMillis();
    
    /**
     * Converts from ticks to milliseconds
     */
    int getEndTimeMillis();

    int getDurationMillis();

    int[] getSamples();

    byte[] getStates();
}
