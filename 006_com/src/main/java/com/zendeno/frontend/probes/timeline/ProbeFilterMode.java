/*
 * Three filter choices for the probe time line, each pairing a display label with whether open
 * entries and whether closed entries are included.
 */
package com.zendeno.frontend.probes.timeline;

import com.zendeno.frontend.chart.bars.StateSource;

public enum ProbeFilterMode implements StateSource
{
	ALL   ("Both open and closed", true, true),
	OPEN  ("Open only"           , true, false),
	CLOSED("Closed only"         , false, true);

	private String  label;
	private boolean includesOpen;
	private boolean includesClosed;

	ProbeFilterMode(String label, boolean includesOpen, boolean includesClosed)
	{
		this.label = label;
		this.includesOpen = includesOpen;
		this.includesClosed = includesClosed;
	}

	/**
	 * isActive reports the include-open flag, so it is true for ALL and OPEN.
	 */
	@Override
	public boolean isActive()
	{
		return includesOpen;
	}

	/**
	 * isReadOnly reports the include-closed flag, so it is true for ALL and CLOSED.
	 */
	@Override
	public boolean isReadOnly()
	{
		return includesClosed;
	}

	@Override
	public String toString()
	{
		return label;
	}
}
