/*
 * Defines three background styles, each pairing a code with a display label; getKey returns the
 * code, toString returns the label, and getEnumValues returns all constants through getValues.
 */
package com.zendeno.chart.options;

import com.welneria.framework.platform.Labeled;

public enum BackgroundStyle implements Labeled
{
	NONE("1", "None"), RASTER("2", "Shade every second row"), LINES("3", "Lined background");

	private String code;
	private String label;

	BackgroundStyle(String code, String label)
	{
		this.code = code;
		this.label = label;
	}

	@Override
	public String getKey()
	{
		return code;
	}

	/**
	 * values() builds a new array on each call, so a caller that changes the returned array does
	 * not alter the enum.
	 */
	public BackgroundStyle[] getValues()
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
