/*
 * Stores, at each mouse press, the milliseconds since the popup last closed. ToggleActionListener
 * uses this to ignore reopening by the closing click.
 */
package com.welneria.framework.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PressTimeListener extends MouseAdapter
{
	final MenuToggleButton button;

	PressTimeListener(MenuToggleButton button)
	{
	    this.button = button;
	}
	public void mousePressed(MouseEvent e)
	{
		button.pressDuration = System.currentTimeMillis() - button.lastHiddenTime;
	}
}
