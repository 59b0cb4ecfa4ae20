/*
 * A color swatch icon for a thread-state filter. Each single state maps to its own color, and ALL
 * shows a set of four state colors.
 */
package com.zendeno.frontend.threadselector;

import com.welneria.framework.gui.ColorIcon;
import com.zendeno.core.request.ThreadStateFilter;
import com.zendeno.core.threads.ThreadStateColors;

import java.awt.Color;

public class ThreadStatusIcon extends ColorIcon
{
	public ThreadStatusIcon()
	{
		super(null, DEFAULT_BORDER_COLOR);
	}

	/**
	 * The colors are in the order NET_IO, BLOCKING, SLEEPING, RUNNING and are passed to setColors
	 * only for ALL.
	 */
	private static final Color[] COLORS = new Color[] {ThreadStateColors.NET_IO, ThreadStateColors.BLOCKING, ThreadStateColors.SLEEPING, ThreadStateColors.RUNNING};

	public void setStatus(ThreadStateFilter status)
	{
		// Any filter value not listed below leaves the icon's previous color unchanged.
		switch (status)
		{
			case RUNNING:
				setColor(ThreadStateColors.RUNNING);
				break;
			case SLEEPING:
				setColor(ThreadStateColors.SLEEPING);
				break;
			case BLOCKING:
				setColor(ThreadStateColors.BLOCKING);
				break;
			case NET_IO:
				setColor(ThreadStateColors.NET_IO);
				break;
			case ALL:
				setColors(COLORS);
				break;
		}
	}
}
