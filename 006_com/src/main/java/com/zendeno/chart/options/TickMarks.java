/*
 * Three tick mark placements, each storing a code for getKey and a label for toString, with
 * getEnumValues returning the complete constant array through getValues.
 */
package com.zendeno.chart.options;

import com.welneria.framework.platform.Labeled;

public enum TickMarks implements Labeled
{
	NONE("1", "None"), MAJOR("2", "At major ticks"), MAJOR_AND_MINOR("3", "At major and minor ticks");

	private String code;
	private String label;

	TickMarks(String code, String label)
	{
		this.code = code;
		this.label = label;
	}

	@Override
	public String getKey()
	{
		return code;
	}

	public TickMarks[] getValues()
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
