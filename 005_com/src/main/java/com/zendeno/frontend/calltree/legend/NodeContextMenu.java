/*
 * Builds the popup menu for a call-tree view by asking the view which actions it offers and adding
 * them to a MenuBuilder in groups split by spacers. View actions go in at medium priority, the
 * sort menu, filter bar and extra item at high priority, and the owner's item at highest priority.
 * The constructor stores the view before it calls the inherited execute2, so anything that call
 * reaches can already read it.
 */
package com.zendeno.frontend.calltree.legend;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.d.display.InitializableMenu;
import com.zendeno.frontend.d.display.SortMenu;

/**
 * Context menu for a tree view.
 */
public class NodeContextMenu
	extends InitializableMenu
{
	
	/**
	 * Read by populate and exposed to subclasses through getView.
	 */
	private AbstractCallTreeView<?> view;
	
	/**
	 * Passes true so the menu is initialized as soon as it is built.
	 */
	public NodeContextMenu(AbstractCallTreeView view) {
		this(view, true);
	}
	
	/**
	 * Constructor
	 */
	protected NodeContextMenu(AbstractCallTreeView view, boolean init) {
		this.view = view;
		
		// With false the inherited execute2 is not called here, and that step is left to the
		// caller.
		if (init) {
			this.execute2();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void populate(MenuBuilder builder) {
		builder.addAction(this.view.getLegendToggleAction(), MenuBuilder.PRIORITY_MEDIUM);
		
		if (this.view.showsSelectAction()) {
			builder.addAction(this.view.getSelectAction(), MenuBuilder.PRIORITY_MEDIUM);
		}
		
		if (this.view.showsExpandActions()) {
			builder.addAction(this.view.getExpandAction(), MenuBuilder.PRIORITY_MEDIUM);
			builder.addAction(this.view.getCollapseAction(), MenuBuilder.PRIORITY_MEDIUM);
		}
		
		// The legend toggle is always added, so this spacer only closes the select and expand
		// group when at least one of those actions went in.
		if (this.view.showsSelectAction() || this.view.showsExpandActions()) {
			builder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
		}
		
		if (this.view.showsCallTreeActions()) {
			builder.addAction(this.view.getShowAllAction(), MenuBuilder.PRIORITY_MEDIUM);
			builder.addAction(this.view.getClearAction(), MenuBuilder.PRIORITY_MEDIUM);
			
			builder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
		}
		
		// A null result means the view has no sort options, so no sort submenu is added.
		if (this.view.getSortOptions() != null) {
			builder.addItem(new SortMenu(this.view), MenuBuilder.PRIORITY_HIGH);
		}
		builder.addAction(this.view.getFilterBar(), MenuBuilder.PRIORITY_HIGH);
		
		builder.addSpacer(MenuBuilder.PRIORITY_HIGH);
		builder.addItem(this.view.getExtraMenuItem(), MenuBuilder.PRIORITY_HIGH);
		
		// The owner's item is added last, at the highest priority, behind its own spacer.
		builder.addSpacer(MenuBuilder.PRIORITY_HIGHEST);
		builder.addItem(this.view.getOwner().getMenuItem(), MenuBuilder.PRIORITY_HIGHEST);
	}
	
	protected AbstractCallTreeView getView() {
		return this.view;
	}
}
