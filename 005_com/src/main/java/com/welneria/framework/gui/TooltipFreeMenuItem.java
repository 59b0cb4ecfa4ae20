package com.welneria.framework.gui;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * Menu item that clears the tooltip taken over from its action.
 */
public class TooltipFreeMenuItem extends JMenuItem
{
	public TooltipFreeMenuItem (Action a)
	{
		super(a);
		// Clears the tooltip that the action's short description gave the item.
		setToolTipText(null);
	}
}
