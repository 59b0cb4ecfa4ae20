/*
 * Menu that, on macOS, clears the icon of every item added through either add method unless
 * keepIcons was set.
 */
package com.welneria.framework.gui;

import com.install4j.api.Util;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * Basic menu that removes item icons on macOS unless told to keep them.
 */
public class LocalizedMenu extends Shortcuts
{
	private boolean keepIcons;
	
	public LocalizedMenu(String name)
	{
		this(name, false);
	}
	
	public LocalizedMenu(String name, boolean keepIcons)
	{
		super(name);
		
		this.keepIcons = keepIcons;
	}
	
	/**
	 * This constructor leaves keepIcons false, so item icons are stripped on macOS.
	 */
	public LocalizedMenu(Action name)
	{
		super(name);
	}

	@Override
	public JMenuItem add(Action iAction)
	{
		JMenuItem item = super.add(iAction);
		
		if (Util.isMacOS() && !keepIcons)
		{
			item.setIcon(null);
		}
		
		return item;
	}

	/**
	 * The icon is cleared before the item is handed to the superclass.
	 */
	@Override
	public JMenuItem add(JMenuItem item)
	{
		if (Util.isMacOS() && !keepIcons)
		{
			item.setIcon(null);
		}

		return super.add(item);
	}
}
