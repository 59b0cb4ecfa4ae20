/*
 * Two path modes whose labels read Relative and Absolute; getKey returns the code, toString
 * returns the label, and getEnumValues returns both constants via getValues.
 */
package com.zendeno.chart.options;

import com.welneria.framework.platform.Labeled;

public enum PathMode implements Labeled
{
	PARENT("1", "Relative"), ROOT("2", "Absolute");

	private String code;
	private String label;

	PathMode(String code, String label)
	{
		this.code = code;
		this.label = label;
	}

	@Override
	public String getKey()
	{
		return code;
	}

	public PathMode[] getValues()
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
