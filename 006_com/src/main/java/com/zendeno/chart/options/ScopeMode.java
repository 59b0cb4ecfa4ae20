/*
 * Three scope choices, each pairing a code returned by getKey with a label returned by toString;
 * getEnumValues hands back every constant by delegating to getValues.
 */
package com.zendeno.chart.options;

import com.welneria.framework.platform.Labeled;

public enum ScopeMode implements Labeled
{
	NONE("1", "None"), TIME_SCALE("2", "In time scale"), ENTIRE_VIEW("3", "In entire view");

	private String code;
	private String label;

	ScopeMode(String code, String label)
	{
		this.code = code;
		this.label = label;
	}

	@Override
	public String getKey()
	{
		return code;
	}

	public ScopeMode[] getValues()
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
