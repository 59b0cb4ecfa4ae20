package com.zendeno.core.engine.memory.store;

/**
 * Limits of the compact stores, which keep their values in unsigned 4-byte slots.
 */
public final class StoreLimits {

    /**
     * The largest value a compact store can keep.
     */
    public static final long MAX_COMPACT_VALUE = 0xFFFFFFFFL;

    private StoreLimits() {
    }
}
