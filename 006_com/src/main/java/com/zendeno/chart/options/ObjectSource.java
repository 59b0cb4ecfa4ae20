/*
 * Names three object sources and maps their string keys back to constants; getId and getKey return
 * the same key, so one identifier serves all three implemented interfaces, and toString returns
 * the label.
 */
package com.zendeno.chart.options;

import com.welneria.framework.platform.Labeled;

public enum ObjectSource implements Labeled, com.A.A.B.chooser.Identified, com.zendeno.core.comm.command.Labeled
{
	ALL_OBJECTS("All objects", "all"), RECORDED_OBJECTS("Recorded objects", "recorded"),
	HEAP_SNAPSHOT("Heap snapshot objects", "heapwalker");

	private String label;
	private String key;

	/**
	 * A null key falls back to ALL_OBJECTS, and a key equal to a constant's getId returns that
	 * constant (for example "recorded" gives RECORDED_OBJECTS); any other key returns null, which
	 * callers must handle.
	 */
	public static ObjectSource fromKey(String key)
	{
		if (key == null)
		{
			return ALL_OBJECTS;
		}

		for (ObjectSource value : values())
		{
			if (value.getId().equals(key))
			{
				return value;
			}
		}
		return null;
	}

	/**
	 * Takes the label first and the key second, the reverse of the argument order in most of the
	 * option enums here.
	 */
	ObjectSource(String label, String key)
	{
		this.label = label;
		this.key = key;
	}

	@Override
	public String getId()
	{
		return key;
	}

	@Override
	public String toString()
	{
		return label;
	}

	@Override
	public String getKey()
	{
		return key;
	}

	public ObjectSource[] getValues()
	{
		return values();
	}

	@Override
	public Enum[] getEnumValues()
	{
		return getValues();
	}
}
