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

	protected AbstractTreeView getOwner()
	{
		return (AbstractTreeView) super.getTreeView();
	}

	@Override
	public void populateMenuItems(MenuBuilder menu)
	{
		AbstractTreeView owner = getOwner();
		ObjectViewBase view = owner.getPresenter();

		// The primary group holds selection, copy, export, print and show or hide, then expansion
		// and single selection.
		menu.add(owner.getContext().getSelectAction(), MenuBuilder.GROUP_PRIMARY);
		menu.add(view.getCopyAction(), MenuBuilder.GROUP_PRIMARY);
		menu.add(view.getExportAction(), MenuBuilder.GROUP_PRIMARY);
		menu.add(view.getPrintAction(), MenuBuilder.GROUP_PRIMARY);
		menu.add(view.getShowAction(), MenuBuilder.GROUP_PRIMARY);
		menu.add(view.getHideAction(), MenuBuilder.GROUP_PRIMARY);
		menu.addSeparator(MenuBuilder.GROUP_PRIMARY);
		menu.add(owner.getExpandAction2(), MenuBuilder.GROUP_PRIMARY);
		menu.add(owner.getSingleSelectAction(), MenuBuilder.GROUP_PRIMARY);
		menu.addSeparator(MenuBuilder.GROUP_PRIMARY);

		// The secondary group holds focus, expansion, sorting, filtering and the toolbar actions.
		menu.add(owner.getFocusAction(), MenuBuilder.GROUP_SECONDARY);
		menu.add(owner.getExpandAction(), MenuBuilder.GROUP_SECONDARY);
		menu.add(view.getSortAction(), MenuBuilder.GROUP_SECONDARY);
		menu.add(view.getFilterAction(), MenuBuilder.GROUP_SECONDARY);
		menu.addSeparator(MenuBuilder.GROUP_SECONDARY);
		menu.add(owner.getToolbarActions(), MenuBuilder.GROUP_SECONDARY);

		ShowObjectIdsAction showIds = view.getShowIdsAction();
		// The check box shares the action's toggle model, so its checked state follows the
		// show-IDs setting.
		JMenuItem menuItem = new JCheckBoxMenuItem(showIds);
		menuItem.setModel(showIds.getToggleModel());
		menu.add(menuItem, MenuBuilder.GROUP_SECONDARY);
		menu.addSeparator(MenuBuilder.GROUP_SECONDARY);
		// The inherited items go last, after the object-specific ones.
		super.populateMenuItems(menu);
	}

	@Override
	protected CallTreeViewBase getTreeView()
	{
		return getOwner();
	}
}
