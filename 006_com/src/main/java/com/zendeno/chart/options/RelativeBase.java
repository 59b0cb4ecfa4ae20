/*
 * Three bases for relative values, each with a camel-case key returned by getKey and a label
 * returned by toString; getEnumValues returns all constants through getValues.
 */
package com.zendeno.chart.options;

import com.welneria.framework.platform.Labeled;

public enum RelativeBase implements Labeled
{
	RELATIVE_TO_FIRST_TRACE("Relative to first trace", "relativeToFirstTrace"),
	RELATIVE_TO_PREVIOUS_NODE("Relative to previous node", "relativeToPreviousNode"),
	RELATIVE_TO_PREVIOUS_NODE_SAME_TYPE("Relative to previous node of the same type", "relativeToPreviousNodeSameType");

	private String label;
	private String key;

	/**
	 * Arguments come as label then key, so swapping them in a new constant would make getKey
	 * return the display text and toString return the key.
	 */
	RelativeBase(String label, String key)
	{
		this.label = label;
		this.key = key;
	}

	@Override
	public String getKey()
	{
		return key;
	}

	public RelativeBase[] getValues()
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
