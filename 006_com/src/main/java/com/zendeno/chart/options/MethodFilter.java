/*
 * Chooses between displayed methods only and all methods; getKey returns the code string, toString
 * returns the label, and getEnumValues exposes every constant through getValues.
 */
package com.zendeno.chart.options;

import com.welneria.framework.platform.Labeled;

public enum MethodFilter implements Labeled
{
	DISPLAYED("1", "Displayed methods only"), ALL("2", "All methods");

	private String code;
	private String label;

	MethodFilter(String code, String label)
	{
		this.code = code;
		this.label = label;
	}

	@Override
	public String getKey()
	{
		return code;
	}

	public MethodFilter[] getValues()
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
