/*
 * Wraps a BookmarkTable in a dialog where the user picks a contiguous run of bookmarks. The table
 * enables the accept button through setOkEnabled only while more than one row is selected, and
 * getFirstBookmark and getLastBookmark read the two ends of that selection.
 */
package com.zendeno.frontend.heapwalker.bookmarks;

import com.zendeno.core.events.Bookmark;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DialogHolder;
import com.zendeno.frontend.display.base.SectionViewFilterPanel;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class BookmarkRangeDialog extends DialogHolder {

	private BookmarkTable bookmarkTable;

	public BookmarkRangeDialog(MainWindow mainWindow, SectionViewFilterPanel<MainWindow> view) {
		super(mainWindow);
		// The table must exist before initDialog, because createContent adds it to the content
		// panel.
		bookmarkTable = new BookmarkTable(this, view);
		bookmarkTable.initTable();
		initDialog();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getDialogTitle() {
		return FrontendMessages.getMessage("select.bookmark.range.title");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected JComponent createContent() {
		JPanel content = new JPanel(new MigLayout("wrap", "[grow]", "[][grow]"));
		content.add(new JLabel(FrontendMessages.getMessage("select.bookmark.interval.label")));
		content.add(bookmarkTable, "grow");
		return content;
	}

	@Override
	protected int getDefaultWidth() {
		return 450;
	}

	@Override
	protected int getDefaultHeight() {
		return 450;
	}

	@Override
	public void setVisible2(boolean visible) {
		if (visible) {
			// Before each showing, the table reloads the frame context's bookmark range and
			// disables the accept button, so the user has to make a new selection every time.
			bookmarkTable.applyBookmarkRange();
		}
		super.setVisible2(visible);
	}

	public void setOkEnabled(boolean enabled) {
		getAcceptButton().setEnabled(enabled);
	}

	public Bookmark getFirstBookmark() {
		return bookmarkTable.getFirstSelectedData();
	}

	public Bookmark getLastBookmark() {
		return bookmarkTable.getLastSelectedData();
	}
}
