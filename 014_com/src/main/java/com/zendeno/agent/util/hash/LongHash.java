package com.zendeno.agent.util.hash;

import java.io.Serializable;

/**
 * Provides an implementation of the {@link LongHasher} interface which is suitable for long keys.
 */

@SuppressWarnings("WeakerAccess")
public class LongHash implements LongHasher, Serializable {
    protected LongHash() {
    }

    public static final LongHasher INSTANCE = new LongHash();  // singleton

    /**
     * @see LongHasher#hash(long)
     */
    public int hash(long value) {
        // Folds the high 32 bits onto the low 32 so both halves count; for 0x100000001L the result
        // is 1 ^ 1 = 0.
        return (int) (value ^ (value >>> 32));
    }
}
