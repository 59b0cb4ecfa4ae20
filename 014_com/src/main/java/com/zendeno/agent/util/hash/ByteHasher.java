package com.zendeno.agent.util.hash;

/**
 * Computes the hash code of a byte key for the hash tables of the agent.
 */
public interface ByteHasher {

    /**
     * Returns the hash code of the given byte.
     */
    int hash(byte value);
}
