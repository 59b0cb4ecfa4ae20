package com.zendeno.agent.util.collections.primitive;

/**
 * Iterator over long values without boxing.
 */
public interface LongIterator {

    boolean hasNext();

    long next();
}
