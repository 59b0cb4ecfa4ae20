/*
 * Lists three node marker shapes, each storing a code for getKey and a label for toString;
 * getEnumValues returns the full constant array by calling getValues.
 */
package com.zendeno.chart.options;

import com.welneria.framework.platform.Labeled;

public enum NodeMarker implements Labeled
{
	NONE("1", "None"), RECT("2", "Hollow rectangle"), CIRCLE("3", "Filled Circle");

	private String code;
	private String label;

	NodeMarker(String code, String label)
	{
		this.code = code;
		this.label = label;
	}

	@Override
	public String getKey()
	{
		return code;
	}

	public NodeMarker[] getValues()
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
