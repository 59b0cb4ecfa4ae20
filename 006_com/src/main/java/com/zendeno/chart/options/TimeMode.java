/*
 * Selects inherent or total time; each constant holds a code returned by getKey and a label
 * returned by toString, and getEnumValues returns both constants via getValues.
 */
package com.zendeno.chart.options;

import com.welneria.framework.platform.Labeled;

public enum TimeMode implements Labeled
{
	INHERENT("1", "Inherent time"), CUMULATED("2", "Total time");

	private String code;
	private String label;

	TimeMode(String code, String label)
	{
		this.code = code;
		this.label = label;
	}

	@Override
	public String getKey()
	{
		return code;
	}

	public TimeMode[] getValues()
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
