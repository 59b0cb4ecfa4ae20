package com.zendeno.core.store;

import java.io.File;

/**
 * Settings of a paged id store: the entry size or cache size it starts with, the number of entries
 * after which it spills, and the directory that takes the spill files (null: the temporary
 * directory).
 */
public class CacheOptions {

    private final int size;
    private final int threshold;
    private final File directory;

    public CacheOptions(int size, int threshold) {
        this(size, threshold, null);
    }

    public CacheOptions(int size, int threshold, File directory) {
        this.size = size;
        this.threshold = threshold;
        this.directory = directory;
    }
}
