/*
 * Selects absolute or normal ordering; each constant holds a code returned by getKey and a label
 * returned by toString, and getEnumValues returns all constants via getValues.
 */
package com.zendeno.chart.options;

import com.welneria.framework.platform.Labeled;

public enum OrderMode implements Labeled
{
	ABSOLUTE("1", "Order by absolute values"), NORMAL("2", "Normal ordering");

	private String code;
	private String label;

	OrderMode(String code, String label)
	{
		this.code = code;
		this.label = label;
	}

	@Override
	public String getKey()
	{
		return code;
	}

	public OrderMode[] getValues()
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
