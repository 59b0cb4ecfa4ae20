package com.zendeno.agent.util.collections.primitives;

/**
 * A set of ids that are already taken.
 */
public interface LongIdSet
{
	boolean contains(long id);
}
