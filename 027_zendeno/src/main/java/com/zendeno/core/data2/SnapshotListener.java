package com.zendeno.core.data2;

/**
 * Maps the object ids read from a dump to the ids the heap reader hands out; readers without a
 * mapping of their own return the id unchanged.
 */
public interface SnapshotListener
{
    long map(long id);
}
