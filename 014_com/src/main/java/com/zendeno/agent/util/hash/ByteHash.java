package com.zendeno.agent.util.hash;

import java.io.Serializable;

/**
 * Provides an implementation of the {@link ByteHasher} interface which is suitable for byte keys.
 */

@SuppressWarnings("WeakerAccess")
public class ByteHash implements ByteHasher, Serializable {
    protected ByteHash() {
    }

    public static final ByteHasher INSTANCE = new ByteHash();  // singleton

    /**
     * @see ByteHasher#hash(byte)
     */
    public int hash(byte value) {
        // The byte widens to an int by sign extension, so -1 hashes to -1 and distinct bytes never
        // collide.
        return value;
    }
}
