/*
 * Defines the two ways a difference can be calculated. Each constant carries a localized label,
 * which toString returns, and a short key used to look it up from stored or command-line
 * properties.
 */
package com.zendeno.frontend.comparison.difference;

import com.welneria.framework.filedialog.Keyed;
import com.zendeno.frontend.snapshots.SnapshotMessages;

public enum DifferenceCalculation implements Keyed
{
	TOTAL_TIMES(SnapshotMessages.getString("difference.calculation.total.times"), "total"),
	AVERAGE_TIMES(SnapshotMessages.getString("difference.calculation.average.times"), "average");

	/**
	 * A null key falls back to TOTAL_TIMES. A non-null key that matches no constant returns null,
	 * so callers must check for null; for example "average" gives AVERAGE_TIMES and "median" gives
	 * null.
	 */
	public static DifferenceCalculation fromKey(String key)
	{
		if (key == null)
			return TOTAL_TIMES;

		for (DifferenceCalculation calc : values())
		{
			if (calc.getKey().equals(key))
				return calc;
		}

		return null;
	}

	private final String label;
	private final String key;

	private DifferenceCalculation(String label, String key)
	{
		this.label = label;
		this.key = key;
	}

	@Override
	public String toString()
	{
		return label;
	}

	@Override
	public String getKey()
	{
		return key;
	}
}
