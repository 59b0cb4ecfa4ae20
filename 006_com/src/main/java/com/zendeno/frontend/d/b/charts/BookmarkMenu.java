package com.zendeno.frontend.d.b.charts;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.model.Bookmark;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.BaseMenu;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Context menu of an {@link AbstractGraphView}. <br>
 * The menu consists of the following actions:
 * <ul>
 * 	<li> bookmark controls (add, delete and edit), if the owner has a timeline
 * 	<li> zoom controls
 * 	<li> further actions of the owner
 * </ul>
 * <br>
 * The bookmark actions apply to the location passed to {@link #show(Component,int,int)}.
 */
public abstract class BookmarkMenu extends BaseMenu implements ActionListener
{

	private static final Icon addIcon = FrontendUtil.loadImage("bookmark_add_here_16.png");
	private static final Icon deleteIcon = FrontendUtil.loadImage("bookmark_delete_16.png");

	// widgets
	private AbstractGraphView owner;
	private JMenuItem addItem;
	private JMenuItem deleteItem;
	private JMenuItem editItem;

	// state
	private int index;
	private Bookmark bookmark;
	
	/**
	 * Constructor.
	 * @param owner The AbstractGraphView for which the bookmark menu will be created for.
	 */
	protected BookmarkMenu(AbstractGraphView owner)
	{
		super();
		this.owner = owner;
	}
	
	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		// Bookmark items are only added when getTimeline was non-null in populateMenu.
		RowModel dataSource = owner.getTimeline();

		if(source == addItem)
			dataSource.addBookmarkAt(index);
			
		else if(source == editItem)
			dataSource.editBookmark(bookmark);
			
		else if(source == deleteItem)
		{
			// The delete item is disabled when no bookmark is found, but this check also covers a
			// stale or missing bookmark.
			if (bookmark != null) // the delete item may only be enabled if there is a non null bookmark!
			{
				YesNo result = (YesNo)FrontendUtil.askEnumOption(owner.getHostWindow(), "Really delete bookmark '" + bookmark.getLabel() + "' ?", 
						YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE);
				// Deletion happens only after an explicit Yes.
				if (result.isYes())
					dataSource.removeBookmark(bookmark);
			}
		}
	}
	
	
	/**
	 * Shows the menu in the given location. If there is a bookmark at the location,
	 * the edit and delete bookmark options are enabled. 
	 * @param component The component which the menu is bound to.
	 * @param x The x coordinate of the mouse click.
	 * @param y The y coordinate of the mouse click.
	 */
	public void show(Component component, int x, int y)
	{
		// The raw pixel x is stored in index and used for add and find; only canAddBookmark
		// receives the converted model position.
		index = x;
		// convert the mouse x coordinate for the timeline
		int position = owner.getCanvas().valueToPixel(index);
		// get the bookmark for the given x value
		RowModel dataSource = owner.getTimeline();
		// Without a timeline, the bookmark items were never added to the menu, so their enabled
		// state does not matter.
		if (dataSource != null)
		{
			addItem.setEnabled(dataSource.isInRange(position));
			// Looks for a bookmark within 5 of the clicked x. The result is kept so that edit and
			// delete act on that same bookmark.
			bookmark = dataSource.findBookmarkAt(index, 5);
			boolean exists = (bookmark != null);
			editItem.setEnabled(exists);
			deleteItem.setEnabled(exists);
		}
		// The item states must be set before the menu is displayed.
		super.show(component, x, y);
	}

	/**
	 * @return Returns the owner.
	 */
	protected AbstractGraphView getOwner()
	{
		return owner;
	}
	
	/**
	 * Returns the index of the location for which the popup menu
	 * was invoked.
	 * @return Returns the index of the location in the owner for which 
	 * the popup menu was invoked
	 */
	protected int getIndex()
	{
		return index;
	}

	protected AbstractGraphView getDataSource()
	{
		return owner;
	}
	
	@Override
	protected void populate(MenuBuilder controller)
	{
		// Init bookmark actions
		addItem = new JMenuItem("Add Bookmark Here", addIcon);
		// All three items share this listener, and actionPerformed tells them apart by source
		// identity.
		addItem.addActionListener(this);
		deleteItem = new JMenuItem("Delete Bookmark", deleteIcon);
		deleteItem.addActionListener(this);
		editItem = new JMenuItem("Edit Bookmark", FrontendUtil.spacerIcon);
		editItem.addActionListener(this);

		// display the "Bookmark" specific actions if we have a timeline to display the bookmarks.
		if (owner.getTimeline() != null)
		{
			controller.addItem(addItem, MenuBuilder.PRIORITY_NORMAL);
			controller.addItem(deleteItem, MenuBuilder.PRIORITY_NORMAL);
			controller.addItem(editItem, MenuBuilder.PRIORITY_NORMAL);
			controller.addSeparator(MenuBuilder.PRIORITY_NORMAL);
		}	
		
		JMenu zoom = new KeyBindings("Zoom");
		zoom.setIcon(FrontendUtil.spacerIcon);
		zoom.add(owner.getZoomInAction());
		zoom.add(owner.getZoomOutAction());
		zoom.add(owner.getZoomFitAction());
		// Priority decides the order: the bookmark items (NORMAL) come before zoom, the context
		// action and the extra item (LOW).
		controller.addItem(zoom, MenuBuilder.PRIORITY_LOW);
		controller.addSeparator(MenuBuilder.PRIORITY_LOW);
		
		controller.addAction(owner.getActions(), MenuBuilder.PRIORITY_LOW);

	}
}
