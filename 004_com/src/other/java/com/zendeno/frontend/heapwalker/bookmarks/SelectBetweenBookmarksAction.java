/*
 * Lets the user narrow the allocation tab's instance histogram to the span between two bookmarks.
 * The range dialog is created on first use and reused afterwards. Unless the dialog was cancelled,
 * the first and last selected bookmarks become the histogram's range.
 */
package com.zendeno.frontend.heapwalker.bookmarks;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.events.Bookmark;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.allocations.AllocationTimeView.AllocationTab;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class SelectBetweenBookmarksAction extends ToolbarAction {

	private static final Icon BOOKMARK_ICON = FrontendUtil.loadImage("bookmarks_16.png");

	private BookmarkRangeDialog rangeDialog;
	private AllocationTab view;

	public SelectBetweenBookmarksAction(AllocationTab view) {
		this.view = view;

		putValue(NAME, FrontendMessages.getMessage("select.between.bookmarks.action"));
		putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("select.between.bookmarks.description"));
		putValue(SMALL_ICON, BOOKMARK_ICON);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (rangeDialog == null) {
			HeapWalkerView heapWalker = view.getParentView().getHeapWalker().getView();
			rangeDialog = new BookmarkRangeDialog((MainWindow) heapWalker.getMainWindow(), heapWalker.getHeapWalkerHost());
		}
		rangeDialog.setVisible2(true);

		if (!rangeDialog.isCancelled()) {
			Bookmark firstBookmark = rangeDialog.getFirstBookmark();
			Bookmark lastBookmark = rangeDialog.getLastBookmark();
			((InstanceHistogram) view.getHistogram()).setRange(getRelativePosition(firstBookmark),
					getRelativePosition(lastBookmark));
		}
	}

	private int getRelativePosition(Bookmark bookmark) {
		// Bookmark positions are made relative to the histogram's base offset: a position of 1500
		// with an offset of 1000 gives 500.
		return bookmark.getPosition() - ((InstanceHistogram) view.getHistogram()).getOffset();
	}
}
