package com.zendeno.agent.util.collections.primitive;

/**
 * A collection of long values, such as the keys of a {@link LongKeyedMap}.
 */
public interface LongIterable {

    LongIterator iterator();
}
