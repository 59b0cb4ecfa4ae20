package com.zendeno.core.data;

import java.util.List;

/**
 * The entries read under one header id for one timestamp group; the header id is what the group
 * looks an entry up by.
 */
public class TimestampedEntry {
    private final long timestamp;
    private final List<IdAndFlags> entries;

    public TimestampedEntry(long timestamp, List<IdAndFlags> entries) {
        this.timestamp = timestamp;
        this.entries = entries;
    }

    public Long getTimestamp() {
        return Long.valueOf(timestamp);
    }
}
