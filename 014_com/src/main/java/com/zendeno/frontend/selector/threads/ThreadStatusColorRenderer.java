/*
 * Colour swatch icon set from a thread status: each single status maps to one color, and ALL shows
 * four colors together.
 */
package com.zendeno.frontend.selector.threads;

import com.app.ui.ColorSwatchIcon;
import com.zendeno.core.model.ColorSource;
import com.zendeno.core.comm.message.ThreadStatus2;

import java.awt.Color;

public class ThreadStatusColorRenderer extends ColorSwatchIcon {
	public ThreadStatusColorRenderer(Color fillColor, Color borderColor) {
		super(fillColor, borderColor);
	}

	/**
	 * The four colors shown for ALL.
	 */
	private static final Color[] colors2 = new Color[] {
			ColorSource.NET_IO_COLOR, ColorSource.BLOCKED_COLOR, ColorSource.WAITING_COLOR, ColorSource.RUNNABLE_COLOR,
	};

	public void applyStatus(ThreadStatus2 status) {
		// A status not listed leaves the swatch's previous colors unchanged.
		switch (status) {
			case RUNNING:
				setColor(ColorSource.RUNNABLE_COLOR);
				break;
			case SLEEPING:
				setColor(ColorSource.WAITING_COLOR);
				break;
			case BLOCKING:
				setColor(ColorSource.BLOCKED_COLOR);
				break;
			case NET_IO:
				setColor(ColorSource.NET_IO_COLOR);
				break;
			case ALL:
				setColors(colors2);
				break;
		}
	}
}
