package com.zendeno.agent.util.mapping;

/**
 * Maps a thread id read from an older snapshot to the id the thread has in the current data.
 */
public interface ThreadIdMapping {
    long mapThreadId(long threadId);
}
