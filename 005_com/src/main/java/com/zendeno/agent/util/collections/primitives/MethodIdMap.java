package com.zendeno.agent.util.collections.primitives;

/**
 * Maps the ids read from a stored snapshot to the ids of the current session.
 */
public interface MethodIdMap
{
	long map(long id);
}
