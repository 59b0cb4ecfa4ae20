package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.util.cache.LoaderCache;

import java.sql.Connection;

/**
 * Per-thread state held by ContextThreadLocal; the two caches are built lazily and are not
 * synchronized, so a single thread is assumed.
 */
class RecordingState {
    /**
     * Created lazily on first access.
     */
    private LoaderCache events;

    private LoaderCache payloads;

    /**
     * Cleared together with the payload when the depth drops to zero.
     */
    Connection connection;

    /**
     * The recursion depth
     */
    int depth;

    /**
     * The most recent payload.
     */
    CountedPayloadInfo payload;

    String description;

    final LoaderCache getEvents() {
        if (events == null) {
            events = new LoaderCache();
        }
        return events;
    }

    final LoaderCache getPayloads() {
        if (payloads == null) {
            payloads = new LoaderCache();
        }
        return payloads;
    }

    /**
     * Depth never goes below zero, so extra releases are harmless; once it reaches zero, payload
     * and connection are dropped together.
     */
    final void release() {
        if (depth > 0) {
            depth--;
        }
        if (depth == 0) {
            payload = null;
            connection = null;
        }
    }
}
