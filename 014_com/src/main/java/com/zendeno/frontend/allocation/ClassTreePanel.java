/*
 * Context menu for the class table. It puts the owner's two class detail actions and a separator
 * ahead of the inherited hot spot entries.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.analysis.comparison.treeview.hotspot.HotSpotPanel;

public class ClassTreePanel extends HotSpotPanel
{
	private ClassTreeModel owner;

	public ClassTreePanel(ClassTreeModel host)
	{
		super(host, false);
		// Set before initialize() runs, so populateMenuItems finds owner if it is called from
		// there.
		owner = host;

		initialize();
	}

	@Override
	protected void populateMenuItems(MenuBuilder menu)
	{
		menu.addItem(owner.getDetailView(), MenuBuilder.DEFAULT_GROUP);
		menu.addItem(owner.getDetailModel(), MenuBuilder.DEFAULT_GROUP);
		menu.addSeparator(MenuBuilder.DEFAULT_GROUP);

		super.populateMenuItems(menu);
	}
}
