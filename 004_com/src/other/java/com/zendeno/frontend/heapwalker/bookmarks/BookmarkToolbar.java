/*
 * Builds a chart toolbar for an allocation tab that adds the tab's toggle action to the default
 * group after the base toolbar actions.
 */
package com.zendeno.frontend.heapwalker.bookmarks;

import com.welneria.framework.gui.elements.ContentElement;
import com.zendeno.frontend.bookmark.ChartToolbarBase;
import com.zendeno.frontend.views.heapwalker.allocations.AllocationTimeView.AllocationTab;

public class BookmarkToolbar extends ChartToolbarBase {

	private AllocationTab owner;

	public BookmarkToolbar(AllocationTab view) {
		super(view, false);
		this.owner = view;
		// owner is assigned before initToolbar runs, since addToolbarAction dereferences it
		// whenever it is called.
		initToolbar();
	}

	@Override
	protected void addToolbarAction(ContentElement elementsGroup) {
		super.addToolbarAction(elementsGroup);
		elementsGroup.addAction(owner.getToggleAction(), ContentElement.DEFAULT_GROUP);
	}
}
