package com.zendeno.frontend.selector.threads;

import com.app.ui.ColorSwatchIcon;
import com.zendeno.core.calltree.Colored;
import com.zendeno.core.comm.message.ThreadStatus2;

import java.awt.Color;

public class ThreadStatusColorRenderer extends ColorSwatchIcon {
	public ThreadStatusColorRenderer(Color fillColor, Color borderColor) {
		super(fillColor, borderColor);
	}

	/**
	 * Swatch colors for ALL, in the order network I/O, blocking, sleeping, running.
	 */
	private static final Color[] colors2 = new Color[] {
			Colored.NET_IO_COLOR, Colored.BLOCKING_COLOR, Colored.SLEEPING_COLOR, Colored.RUNNING_COLOR,
	};

	public void applyStatus(ThreadStatus2 status) {
		// Any other status leaves the previous color in place.
		switch (status) {
			case RUNNING:
				setColor(Colored.RUNNING_COLOR);
				break;
			case SLEEPING:
				setColor(Colored.SLEEPING_COLOR);
				break;
			case BLOCKING:
				setColor(Colored.BLOCKING_COLOR);
				break;
			case NET_IO:
				setColor(Colored.NET_IO_COLOR);
				break;
			case ALL:
				setColors(colors2);
				break;
		}
	}
}
