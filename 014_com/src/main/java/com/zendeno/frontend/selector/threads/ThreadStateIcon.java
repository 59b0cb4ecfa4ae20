/*
 * Colour swatch icon whose fill is set from a thread state, so one instance can be recoloured for
 * each row drawn.
 */
package com.zendeno.frontend.selector.threads;

import com.app.ui.ColorSwatchIcon;
import com.zendeno.core.model.ThreadState;

import java.awt.Color;

public class ThreadStateIcon extends ColorSwatchIcon {
	public ThreadStateIcon(Color fillColor, Color borderColor) {
		super(fillColor, borderColor);
	}

	public void applyState(ThreadState state) {
		setColor(state.getColor());
	}
}
