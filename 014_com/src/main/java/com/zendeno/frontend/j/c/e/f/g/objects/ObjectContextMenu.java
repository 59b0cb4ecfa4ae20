/*
 * Fills the context menu of an object tree view. Selection, copy, export, print, show/hide and
 * expand actions are added at high priority, and focus, expand, sort, filter, toolbar and show-ids
 * items at low priority. The inherited items are appended last. Actions come from the owning view
 * and from its presenter.
 */
package com.zendeno.frontend.j.c.e.f.g.objects;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.calltree.CallTreeViewBase;
import com.zendeno.frontend.calltree.ContextMenu;
import com.zendeno.frontend.views.heapwalker.graph.heap.ObjectViewBase;
import com.zendeno.frontend.referencegraph.actions.ShowObjectIdsAction;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

public class ObjectContextMenu extends ContextMenu
{
	public ObjectContextMenu(AbstractTreeView owner)
	{
		super(owner);
	}

	/**
	 * Uses super.getTreeView() because this class's getTreeView calls getOwner. Calling the
	 * override here would recurse without end.
	 */
	protected AbstractTreeView getOwner()
	{
		return (AbstractTreeView) super.getTreeView();
	}

	@Override
	public void populateMenuItems(MenuBuilder menu)
	{
		AbstractTreeView owner = getOwner();
		ObjectViewBase view = owner.getPresenter();

		menu.add(owner.getContext().getSelectAction(), MenuBuilder.PRIORITY_HIGH);
		menu.add(view.getCopyAction(), MenuBuilder.PRIORITY_HIGH);
		menu.add(view.getExportAction(), MenuBuilder.PRIORITY_HIGH);
		menu.add(view.getPrintAction(), MenuBuilder.PRIORITY_HIGH);
		menu.add(view.getShowAction(), MenuBuilder.PRIORITY_HIGH);
		menu.add(view.getHideAction(), MenuBuilder.PRIORITY_HIGH);
		// Separators split the high-priority items into groups. The low-priority block gets its
		// own separators.
		menu.addSeparator(MenuBuilder.PRIORITY_HIGH);
		menu.add(owner.getExpandAction2(), MenuBuilder.PRIORITY_HIGH);
		menu.add(owner.getSingleSelectAction(), MenuBuilder.PRIORITY_HIGH);
		menu.addSeparator(MenuBuilder.PRIORITY_HIGH);

		menu.add(owner.getFocusAction(), MenuBuilder.PRIORITY_LOW);
		menu.add(owner.getExpandAction(), MenuBuilder.PRIORITY_LOW);
		menu.add(view.getSortAction(), MenuBuilder.PRIORITY_LOW);
		menu.add(view.getFilterAction(), MenuBuilder.PRIORITY_LOW);
		menu.addSeparator(MenuBuilder.PRIORITY_LOW);
		// The owner's toolbar actions are added as one entry at low priority.
		menu.add(owner.getToolbarActions(), MenuBuilder.PRIORITY_LOW);

		ShowObjectIdsAction showIds = view.getShowIdsAction();
		// The check box takes the toggle model of the show-ids action. Its checked state therefore
		// follows that model rather than a private model of its own.
		JMenuItem menuItem = new JCheckBoxMenuItem(showIds);
		menuItem.setModel(showIds.getToggleModel());
		menu.add(menuItem, MenuBuilder.PRIORITY_LOW);
		menu.addSeparator(MenuBuilder.PRIORITY_LOW);
		// Called last, so the base class's items follow all of the entries above.
		super.populateMenuItems(menu);
	}

	@Override
	protected CallTreeViewBase getTreeView()
	{
		// Narrows the returned tree view to the owner's type.
		return getOwner();
	}
}
