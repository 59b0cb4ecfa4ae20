/*
 * Offers two heap summary modes whose keys are words rather than numeric codes; getKey returns
 * that word, toString returns the label, and getEnumValues delegates to getValues.
 */
package com.zendeno.chart.options;

import com.welneria.framework.platform.Labeled;

public enum HeapSummaryMode implements Labeled
{
	TOP_LEVEL_OBJECT("topLevel", "Top level object"),
	TOTAL_HEAP("totalHeap", "Total heap");

	private String key;
	private String label;

	HeapSummaryMode(String key, String label)
	{
		this.key = key;
		this.label = label;
	}

	@Override
	public String getKey()
	{
		return key;
	}

	public HeapSummaryMode[] getValues()
	{
		return values();
	}

	@Override
	public String toString()
	{
		return label;
	}

	@Override
	public Enum[] getEnumValues()
	{
		return getValues();
	}
}
