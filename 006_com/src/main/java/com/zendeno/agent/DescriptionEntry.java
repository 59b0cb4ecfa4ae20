package com.zendeno.agent;

/**
 * One telemetry series the system metrics collector reports: its display text, the kind of value
 * (an index the native sampler files the series under) and its fixed value, such as a memory
 * pool's maximum size, or -1 where there is none. The sampler hands these to the native side in
 * parallel arrays.
 */
public class DescriptionEntry {
    public final String description;
    public final byte index;
    public final long id;

    public DescriptionEntry(String description, byte index, long id) {
        this.description = description;
        this.index = index;
        this.id = id;
    }
}
