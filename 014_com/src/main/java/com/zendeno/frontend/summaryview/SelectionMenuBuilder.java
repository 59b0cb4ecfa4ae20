/*
 * Context menu builder for summary views that adds the view's selection entries, behind a
 * separator, after the standard items.
 */
package com.zendeno.frontend.summaryview;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.ui.widgets.data.selection.SelectionState;
import com.zendeno.frontend.table.ContextMenuBuilder;

public class SelectionMenuBuilder extends ContextMenuBuilder {

	public SelectionMenuBuilder(SummaryViewBase view) {
		super(view);
		init();
	}

	@Override
	protected void addItems(MenuBuilder subMenu) {
		super.addItems(subMenu);

		SelectionState sourceGroup = ((SummaryViewBase<?>) buildItems()).getSelection();
		// Views without selection state get only the inherited items.
		if (sourceGroup != null) {
			subMenu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
			subMenu.addSelection(sourceGroup, MenuBuilder.PRIORITY_NORMAL);
		}
	}
	
}
