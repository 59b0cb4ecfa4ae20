package com.zendeno.core.heap.walk;

/**
 * A mutable count, kept as a map value so it can be raised in place.
 */
class Counter
{
	long count;

	Counter(long count)
	{
		this.count = count;
	}
}
