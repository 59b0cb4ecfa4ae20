package com.welneria.framework.gui;

import com.welneria.framework.listener.IconSize;
import com.welneria.framework.platform.StringUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;

/**
 * Class to support the three choices of how much display on the toolbar buttons.
 * One instance should be created for each tag group of buttons in a window.
 * Use the <code>attachTo</code> methods for each button group to add the popups on.
 */
public abstract class ToolbarSizeMenu
	extends ToolTipFreePopupMenu
	implements ActionListener
{
	/**
	 * Package-visible so MenuPopupListener can look up the item for the current size.
	 */
	EnumMap itemsBySize = new EnumMap(IconSize.class);
	private ButtonGroup sizeGroup = new ButtonGroup();

	public ToolbarSizeMenu()
	{
		super();

		// Items are added in this order, which is the order they show in the popup.
		addSizeItem(IconSize.LARGE_WITH_TEXT);
		addSizeItem(IconSize.LARGE);
		addSizeItem(IconSize.SMALL);
	}

	protected abstract void setSize(IconSize sizeMode);
	protected abstract IconSize getSizeMode();
	protected String getGroupTag()
	{
		return null;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// Maps the clicked item back to its size, applies it, then resizes every button of this
		// tag group.
		IconSize size = findSizeItem(((JMenuItem)e.getSource()));
		if(size != null)
		{
			setSize(size);

			String groupTag = getGroupTag();
			ToolbarAction.setTagSize(groupTag, size);
			ToolbarAction.refreshGroup(groupTag);
		}
	}

	private IconSize findSizeItem(JMenuItem item)
	{
		for(Iterator j = itemsBySize.entrySet().iterator(); j.hasNext();)
		{
			Map.Entry entry = (Map.Entry)j.next();
			if(entry.getValue() == item)
			{
				return (IconSize)entry.getKey();
			}
		}
		return null;
	}

	private void addSizeItem(IconSize sizeMode)
	{
		// The label is built from the size mode's toString with words capitalized.
		JRadioButtonMenuItem item = new JRadioButtonMenuItem("Show " + StringUtils.capitalizeWords(sizeMode.toString()));
		item.addActionListener(this);
		itemsBySize.put(sizeMode, item);
		add(item);
		sizeGroup.add(item);
	}

	public void show(Component invoker, int x, int y)
	{
		// select the menu item for the current size
		JRadioButtonMenuItem currentItem = (JRadioButtonMenuItem)itemsBySize.get(getSizeMode());
		// Throws if getSizeMode returns a size with no item, such as null.
		currentItem.setSelected(true);

		super.show(invoker, x, y);
	}

	public void attachToToolBar(JToolBar toolBar)
	{
		toolBar.addMouseListener(new ToolBarPopupListener(this, toolBar));
	}


	public void attachToMenu(JMenu merlinMenu)
	{
		for(Iterator i = itemsBySize.values().iterator(); i.hasNext();)
		{
			JRadioButtonMenuItem item = (JRadioButtonMenuItem)i.next();
			merlinMenu.add(item);
		}

		merlinMenu.getPopupMenu().addPopupMenuListener(new MenuPopupListener(this));
	}

}
