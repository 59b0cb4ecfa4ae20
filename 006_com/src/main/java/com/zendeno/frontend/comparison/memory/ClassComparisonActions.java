/*
 * Popup toolbar for the class comparison table that puts the view's instance-list and references
 * actions, then a separator, ahead of the inherited entries.
 */
package com.zendeno.frontend.comparison.memory;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.f.b.b.treecolumns.ToolbarDetailsTable;

public class ClassComparisonActions extends ToolbarDetailsTable
{
	private ClassComparisonView owner;

	public ClassComparisonActions(ClassComparisonView view)
	{
		super(view, false);

		owner = view;
		initialize();
	}

	@Override
	protected void populate(MenuBuilder view)
	{
		// Both actions come from the view and stay null until its onInit has run.
		view.add(owner.getInstanceListView(), MenuBuilder.PRIORITY_HIGH);
		view.add(owner.getReferencesView(), MenuBuilder.PRIORITY_HIGH);
		view.addSeparator(MenuBuilder.PRIORITY_HIGH);
		super.populate(view);
	}
}
