package com.zendeno.frontend.selector.threads;

import com.welneria.framework.gui.ColorSwatchIcon;
import com.zendeno.core.calltree.ThreadState2;

import java.awt.Color;

/**
 * Color swatch whose color comes from a thread state.
 */
public class ThreadStateIcon extends ColorSwatchIcon {
	public ThreadStateIcon(Color fillColor, Color borderColor) {
		super(fillColor, borderColor);
	}

	public void applyState(ThreadState2 state) {
		setColor(state.getColor());
	}
}
