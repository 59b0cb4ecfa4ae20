/*
 * A colored bar icon whose fill follows a thread state's color. ThreadCellRenderer reuses one
 * instance for every row that has a known state.
 */
package com.zendeno.frontend.threadselector;

import com.welneria.framework.gui.ColorIcon;
import com.zendeno.core.threads.ThreadState;

import java.awt.Color;

public class ColorBarIcon extends ColorIcon
{
	public ColorBarIcon(Color color, Color borderColor)
	{
		super(color, borderColor);
	}

	public void setThreadState(ThreadState state)
	{
		setColor(state.getColor());
	}
}
