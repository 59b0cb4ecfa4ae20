/*
 * Context menu for a results table that appends the view's details and expand actions plus a
 * spacer after the default items.
 */
package com.zendeno.frontend.results.table;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.ui.display.grid.ContextMenu;

public class ResultsTableActions extends ContextMenu {

	private ResultsTableView view;

	public ResultsTableActions(ResultsTableView view) {
		this(view, true);
	}

	/**
	 * Passing false skips build(), so a subclass can finish its own setup and build the menu
	 * itself.
	 */
	protected ResultsTableActions(ResultsTableView view, boolean autoBuild) {
		super(view);
		this.view = view;
		if (autoBuild) {
			build();
		}
	}

	@Override
	protected void addItems(MenuBuilder contextMenu) {
		super.addItems(contextMenu);

		contextMenu.addAction(view.getDetailsAction(), MenuBuilder.PRIORITY_MEDIUM);
		contextMenu.addAction(view.getExpandAction(), MenuBuilder.PRIORITY_MEDIUM);
		contextMenu.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
	}
}
