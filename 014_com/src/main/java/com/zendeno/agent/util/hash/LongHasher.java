package com.zendeno.agent.util.hash;

/**
 * Computes the hash code of a long key for the hash tables of the agent.
 */
public interface LongHasher {

    /**
     * Returns the hash code of the given long.
     */
    int hash(long value);
}
