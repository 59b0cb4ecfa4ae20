/*
 * Toolbar action that opens a bookmark range dialog, created on first use and then reused. When
 * the dialog is confirmed, it selects the timeline range between the first and last chosen
 * bookmarks, converted to timeline offsets.
 */
package com.zendeno.frontend.heapwalker.views.chrono;

import com.zendeno.core.model.Bookmark;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heap.views.ChronoView;
import com.welneria.framework.gui.ToolbarAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Action showing the dialog for range selection of bookmarks
 */
public class BookmarkRangeAction extends ToolbarAction {
	private static final Icon ICON = GuiHelper.loadIcon("bookmarks_16.png");

	private BookmarkRangeDialog rangeDialog;

	private ChronoView.Host view;

	public BookmarkRangeAction(ChronoView.Host view) {
		this.view = view;
		putValue(NAME, "Select between bookmarks");
		putValue(SHORT_DESCRIPTION, "Select all objects allocated between two bookmarks");
		putValue(SMALL_ICON, ICON);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// On first use the dialog is built from the heap walker's main window and table context;
		// later calls reuse the same dialog.
		if (rangeDialog == null) {
			HeapWalkerView heapWalkerView = view.getView().getHost().getHeapWalkerView();
			rangeDialog = new BookmarkRangeDialog(heapWalkerView.getMainWindow(), heapWalkerView.getTableContext());
		}

		rangeDialog.setDialogVisible(true);
		// isCancelled is read right after setDialogVisible(true) returns, and the selection is
		// applied only when it is false.
		if (!rangeDialog.isCancelled()) {
			Bookmark start = rangeDialog.getStartBookmark();
			Bookmark end = rangeDialog.getEndBookmark();
			view.getTimeline().selectRange(toOffset(start), toOffset(end));
		}
	}

	/**
	 * Converts a bookmark timestamp to timeline coordinates by subtracting the timeline offset; a
	 * timestamp of 450 with an offset of 300 gives 150.
	 */
	private int toOffset(Bookmark bookmark) {
		return bookmark.getTimestamp() - view.getTimeline().getOffset();
	}
}
