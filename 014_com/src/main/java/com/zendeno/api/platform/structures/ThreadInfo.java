package com.zendeno.api.platform.structures;

/**
 * Contains basic information about a thread.
 */
public interface ThreadInfo {
    /**
     * Returns the thread id.
     */
    long getThreadId();

    /**
     * Returns the name of the thread.
     */
    String getThreadName();

    /**
     * Returns the name of the thread group of the thread.
     */
    String getGroupName();

    /**
     * Return the name of the parent thread of the thread.
     */
    String getParentName();

    /**
     * Returns the start time of the thread.
     */
    long getThreadStartTime();

    /**
     * Returns the end time of the thread.
     */
    long getThreadEndTime();

    /**
     * Returns the used CPU time of a thread.
     */
    long getThreadCPUTime();
}
