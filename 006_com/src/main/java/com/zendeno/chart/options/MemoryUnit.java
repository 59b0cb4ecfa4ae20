/*
 * Enumerates memory display units and implements both Labeled and the UnitFamily marker; each
 * constant keeps a code for getKey and a label for toString.
 */
package com.zendeno.chart.options;

import com.welneria.framework.platform.Labeled;

public enum MemoryUnit implements Labeled, UnitFamily
{
	/**
	 * Codes do not follow declaration order: MIXED_UNITS is second but has code "5", so a code
	 * must not be read as the constant's position.
	 */
	AUTOMATIC("1", "Automatic"), MIXED_UNITS("5", "Mixed units"), MEGABYTES("2", "Megabytes (MB)"), KILOBYTES("3", "Kilobytes (kB)"),
	BYTES("4", "bytes");

	private String code;
	private String label;

	MemoryUnit(String code, String label)
	{
		this.code = code;
		this.label = label;
	}

	@Override
	public String getKey()
	{
		return code;
	}

	public MemoryUnit[] getValues()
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
