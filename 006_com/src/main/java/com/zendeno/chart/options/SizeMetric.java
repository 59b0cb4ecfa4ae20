/*
 * Chooses between instance count and shallow size as the measured quantity; getKey returns the
 * code, toString returns the label, and getEnumValues returns both constants via getValues.
 */
package com.zendeno.chart.options;

import com.welneria.framework.platform.Labeled;

public enum SizeMetric implements Labeled
{
	COUNT("1", "Instance count"), SIZE("2", "Shallow size");

	private String code;
	private String label;

	SizeMetric(String code, String label)
	{
		this.code = code;
		this.label = label;
	}

	@Override
	public String getKey()
	{
		return code;
	}

	public SizeMetric[] getValues()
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
