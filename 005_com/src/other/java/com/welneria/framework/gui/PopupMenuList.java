package com.welneria.framework.gui;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.quicksearch.ItemList;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JPopupMenu;
import javax.swing.ListModel;

/**
 * An {@code JList} that supports popup menus for individual items.  The menu is built via a {@link #populateMenu(MenuBuilder)}
 * method.  Item can optionally handle double-clicks as well.
 */
public abstract class PopupMenuList<E> extends ItemList<E>
{
	private JPopupMenu popupMenu;

	public PopupMenuList()
	{
		installMouseListener();
	}

	protected PopupMenuList(Vector<E> initialData)
	{
		super(initialData);

		installMouseListener();
	}

	protected PopupMenuList(ListModel<E> dataModel)
	{
		super(dataModel);

		installMouseListener();
	}

	protected PopupMenuList(E[] initialData)
	{
		super(initialData);

		installMouseListener();
	}

	private void installMouseListener()
	{
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				handleMouseEvent(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				handleMouseEvent(e);
			}

			@Override
			public void mouseClicked(MouseEvent e)
			{
				handleMouseEvent(e);

				// Double-click is reported only for the left button and exactly two clicks; later
				// clicks in a burst do not repeat it.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
					onDoubleClick();
			}
		});
	}

	/**
	 * Handle a left double-click on an item.  Does nothing by default; derived classes can override to do something more useful.
	 */
	protected void onDoubleClick()
	{}

	protected abstract void populateMenu(MenuBuilder menuBuilder);

	private void handleMouseEvent(MouseEvent e)
	{
		// Checked on press, release and click because platforms differ in which event is the popup
		// trigger.
		if (!e.isPopupTrigger())
			return;

		if (!selectCellAt(e.getPoint()))
			return;

		ensurePopupMenu();
		popupMenu.show((Component) e.getSource(), e.getX(), e.getY());
	}

	/**
	 * Selects the item at {@code point} and returns {@code true} if a popup menu should be displayed.
	 *
	 * @param point the mouse event point
	 *
	 * @return whether the popup menu should be displayed
	 */
	private boolean selectCellAt(Point point)
	{
		int index = locationToIndex(point);
		// locationToIndex returns the nearest cell even below the last item, so the bounds test
		// stops menus on empty space.
		if (index == -1 || !getCellBounds(index, index).contains(point))
			return false;

		if (isMultiSelectEnabled())
			addSelectionInterval(index, index);
		else
			setSelectedIndex(index);
		return true;
	}

	/**
	 * Returns {@code true} if multi-select is enabled.  In that case, the item under the cursor will be added to the current
	 * selection.
	 *
	 * @return {@code true} if multi-select is enabled
	 */
	protected boolean isMultiSelectEnabled()
	{
		return false;
	}

	/**
	 * Creates the popup menu on first use.
	 */
	private void ensurePopupMenu()
	{
		// Built once and cached; populateMenu runs only on first use, so later state changes do
		// not rebuild the menu.
		if (popupMenu == null)
		{
			popupMenu = new DefaultPopupMenu();

			MenuBuilder menuBuilder = new MenuBuilder();
			populateMenu(menuBuilder);
			menuBuilder.populatePopupMenu(popupMenu);
		}
	}
}
