/*
 * Two memory kinds, each with a display label, also returned by toString, and a lookup key.
 * fromKey maps a null key to HEAP, matches other keys exactly and case-sensitively, and returns
 * null when nothing matches, so a missing key and a bad key give different results.
 */
package com.zendeno.frontend.comparison2;

import com.zendeno.core.comm.types.KeyedEnum;

public enum MemoryType implements KeyedEnum
{
	HEAP("Heap", "heap"),
	NONHEAP("Non-Heap", "nonheap");

	private String label;
	private String key;

	public static MemoryType fromKey(String key)
	{
		if (key == null)
			return HEAP;
		MemoryType[] values = values();
		for (int i = 0; i < values.length; i++)
		{
			MemoryType value = values[i];
			if (value.getKey().equals(key))
				return value;
		}
		return null;
	}

	private MemoryType(String label, String key)
	{
		this.label = label;
		this.key = key;
	}

	public String getLabel()
	{
		return label;
	}

	@Override
	public String getKey()
	{
		return key;
	}


	@Override
	public String toString()
	{
		return label;
	}
}
