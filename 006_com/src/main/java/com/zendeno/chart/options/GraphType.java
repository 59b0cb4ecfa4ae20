/*
 * Lists the two graph kinds, each holding a code returned by getKey and a label returned by
 * toString, so string conversion shows the label while the code serves as the key.
 */
package com.zendeno.chart.options;

import com.welneria.framework.platform.Labeled;

public enum GraphType implements Labeled
{
	AREA("1", "Area Graph"), LINE("2", "Line Graph");

	private String code;
	private String label;

	GraphType(String code, String label)
	{
		this.code = code;
		this.label = label;
	}

	@Override
	public String getKey()
	{
		return code;
	}

	public GraphType[] getValues()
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
