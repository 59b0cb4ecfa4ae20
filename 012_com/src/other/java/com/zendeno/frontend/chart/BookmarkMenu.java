/*
 * Abstract popup menu for a graph view that offers add, delete and rename bookmark items plus a
 * zoom submenu, and forwards the chosen item to the view's bookmark controller. show records the
 * clicked x position, enables the items from the controller's answers for that spot, and remembers
 * the bookmark found there. actionPerformed then acts on that stored position and bookmark. The
 * bookmark items are added to the menu only when the view has a controller at build time.
 */
package com.zendeno.frontend.chart;

import com.zendeno.frontend.FrontendUtil;
import com.app.ui.MessageDialogs;
import com.app.ui.ShortcutMenu;
import com.zendeno.core.model.ProfileNode;
import com.zendeno.frontend.detail.InitializableMenu;
import com.zendeno.frontend.view.detail.menu.ImportContext;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public abstract class
	BookmarkMenu
	extends InitializableMenu
	implements ActionListener
{
private static final Icon addIcon = FrontendUtil.loadImage("bookmark_add_here_16.png") ;
private static final Icon deleteIcon = FrontendUtil.loadImage("bookmark_delete_16.png") ;

private GraphView view ;
private JMenuItem addItem, deleteItem, renameItem ;
/**
 * Pixel x from the last show call; it is the position given to addBookmark and getBookmark.
 */
private int clickedIndex ;
/**
 * Bookmark found near the last clicked position, or null; rename and delete act on it.
 */
private ProfileNode bookmark ;

protected BookmarkMenu(GraphView view)
{
	this.view = view ;
}

/**
 * Delete asks for yes/no confirmation first and does nothing when no bookmark was found; add and
 * rename call the controller directly.
 */
public void actionPerformed(ActionEvent e)
{
	Object source = e.getSource();
	BookmarkController controller = view.getBookmarks() ;
	if (source == addItem)
	{
		controller.addBookmark(clickedIndex);
	}
	else if (source == renameItem)
	{
		controller.renameBookmark(bookmark) ;
	}
	else if (source == deleteItem)
	{
		if (bookmark != null)
		{
			String message = "Really delete bookmark " + "'" + bookmark.getName() + "'" + " ?";
			int result = FrontendUtil.askOption2(view.getParentFrame(), message, MessageDialogs.YES_NO_OPTIONS, JOptionPane.QUESTION_MESSAGE);
			if (result == JOptionPane.YES_OPTION)
			{
				controller.deleteBookmark(bookmark) ;
			}			
		}
	}
}

/**
 * The x position is converted to a data index only for the canBookmark check, while getBookmark
 * gets the raw pixel with 5 as its second argument. Rename and delete are enabled only when a
 * bookmark is found. With no controller the items keep their previous state.
 */
public void show(Component c, int x, int y)
{
	clickedIndex = x ;

	TimeUnits chart = view.getGraph() ;
	int index = chart.getDataIndex(clickedIndex) ;
	BookmarkController controller = view.getBookmarks() ;
	if (controller != null)
	{	
		addItem.setEnabled(controller.canBookmark(index)) ;
		bookmark = controller.getBookmark(clickedIndex, 5);
		boolean enabled = (bookmark != null) ;
		renameItem.setEnabled(enabled) ;
		deleteItem.setEnabled(enabled) ;
	}
		
	super.show(c, x, y);
}

protected GraphView getView()
{
	return (view) ;
}

protected int getClickedIndex()
{
	return (clickedIndex) ;
}

protected GraphView getOwnerView()
{
	return (view) ;
}

/**
 * The three items are created and wired whatever the controller state, but added only when a
 * controller exists. The secondary section gets the zoom submenu, then headers for the view title
 * and the legend title, each after a separator.
 */
protected void build(ImportContext context)
{
	addItem = new JMenuItem("Add Bookmark Here", addIcon) ;
	addItem.addActionListener(this) ;
	deleteItem = new JMenuItem("Delete Bookmark", deleteIcon) ;
	deleteItem.addActionListener(this) ;
	renameItem = new JMenuItem("Rename Bookmark", FrontendUtil.spacerIcon) ;
	renameItem.addActionListener(this) ;
	
	if (view.getBookmarks() != null)
	{
		context.addComponent(addItem, ImportContext.MAIN_SECTION) ;
		context.addComponent(deleteItem, ImportContext.MAIN_SECTION) ;
		context.addComponent(renameItem, ImportContext.MAIN_SECTION) ;
		context.addSeparator(ImportContext.MAIN_SECTION) ;
	}
	JMenu m = new ShortcutMenu("Zoom") ;
	m.setIcon(FrontendUtil.spacerIcon) ;
	m.add(view.getZoomXAction()) ;
	m.add(view.getZoomYAction()) ;
	m.add(view.getZoomResetAction()) ;
	
	context.addComponent(m, ImportContext.SECONDARY_SECTION) ;
	
	context.addSeparator(ImportContext.SECONDARY_SECTION) ;
	context.addHeader(view.getTitle(), ImportContext.SECONDARY_SECTION) ;
	context.addSeparator(ImportContext.SECONDARY_SECTION) ;
	context.addHeader(view.getParentView().getLegendTitle(), ImportContext.SECONDARY_SECTION) ;
}

}
