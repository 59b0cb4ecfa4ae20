/*
 * Enumerates time display units and shares the UnitFamily marker with MemoryUnit, using the same
 * code and label layout and the same code "5" for MIXED_UNITS, which is declared second.
 */
package com.zendeno.chart.options;

import com.welneria.framework.platform.Labeled;

public enum TimeUnit2 implements Labeled, UnitFamily
{
	AUTOMATIC("1", "Automatic"), MIXED_UNITS("5", "Mixed units"), SECONDS("2", "Seconds (s)"), MILLISECONDS("3", "Milliseconds (ms)"),
	/**
	 * This label is built by concatenating a character cast from an int, and the concatenation
	 * runs once when the enum class initializes.
	 */
	MICROSECONDS("4", "Microseconds (" + (char) 181 + "s)");

	private String code;
	private String label;

	TimeUnit2(String code, String label)
	{
		this.code = code;
		this.label = label;
	}

	@Override
	public String getKey()
	{
		return code;
	}

	public TimeUnit2[] getValues()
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
