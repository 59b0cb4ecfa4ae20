/*
 * Immutable pair of a summation type and an unprofiled-class mode, carrying a ValueUnit only for
 * display text.
 */
package com.zendeno.frontend.calltree.tracking;

import com.zendeno.core.request.HotSpotMode;

public class HotSpotSettings
{
	private HotSpotType summation;
	private HotSpotMode unprofiledMode;
	private ValueUnit valueUnit;
	
	public HotSpotSettings(HotSpotType summationType, HotSpotMode unprofiledType, ValueUnit valueUnit)
	{
		this.summation = summationType;
		this.unprofiledMode = unprofiledType;
		this.valueUnit = valueUnit;
	}

	public HotSpotSettings(ValueUnit valueUnit)
	{
		// Default is SELF summation with unprofiled classes shown separately.
		this(HotSpotType.SELF, HotSpotMode.SEPARATE, valueUnit);
	}

	public HotSpotType getSummation()
	{
		return summation;
	}

	public HotSpotMode getUnprofiledMode()
	{
		return unprofiledMode;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		HotSpotSettings settings = (HotSpotSettings) o;
		if (summation != settings.summation)
			return false;
		if (unprofiledMode != settings.unprofiledMode)
			return false;
		return true;
	}
	
	@Override
	public int hashCode()
	{
		// Uses the same two fields as equals, and both must be non-null.
		return 31 * summation.hashCode() + unprofiledMode.hashCode();
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(summation.formatName(valueUnit.getPlural()));
		// Only ADD_TO_CALLING_CLASS adds a suffix; with TIMES the result reads as SELF formatted
		// with "times", then ", only profiled".
		if (unprofiledMode == HotSpotMode.ADD_TO_CALLING_CLASS)
			sb.append(", only profiled");
		return sb.toString();
	}
}
