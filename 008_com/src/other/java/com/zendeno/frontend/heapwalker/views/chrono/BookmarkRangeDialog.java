/*
 * Dialog that lists bookmarks in a table, where selecting a contiguous block of two or more rows
 * enables the range button. The start and end bookmarks are the first and last selected rows. Each
 * time the dialog is shown, the table reloads its bookmarks and the button is disabled again.
 */
package com.zendeno.frontend.heapwalker.views.chrono;

import com.zendeno.core.model.Bookmark;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.export.DialogView;
import com.zendeno.frontend.export.TableContext;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Allows to select a range between two bookmarks
 */
public class BookmarkRangeDialog extends DialogView
{
	private static final String VIEW_ID = "zendeno.views.heapwalker.chrono";
	private BookmarkTable bookmarkTable;

	public BookmarkRangeDialog(MainWindow mainWindow, TableContext<MainWindow> context)
	{
		super(mainWindow);
		// The table is created and initialized before initDialog, since createContent adds this
		// field to the panel.
		bookmarkTable = new BookmarkTable(this, context);
		bookmarkTable.initializeTable();
		initDialog();
	}

	@Override
	protected String getViewId()
	{
		return VIEW_ID;
	}

	@Override
	protected String getDialogTitle()
	{
		return "Select Bookmark Range";
	}

	@Override
	protected JComponent createContent()
	{
		JPanel panel = new JPanel(new MigLayout("wrap", "[grow]", "[][grow]"));
		panel.add(new JLabel("Select a bookmark interval with multiple selection:"));
		panel.add(bookmarkTable, "grow");
		return panel;
	}

	@Override
	protected int getDefaultWidth()
	{
		return 450;
	}

	@Override
	protected int getDefaultHeight()
	{
		return 450;
	}

	@Override
	public void setDialogVisible(boolean visible) {
		// The table is refreshed only when showing, and before the superclass displays the dialog,
		// so a reused dialog never shows stale rows or a stale enabled button.
		if (visible)
			bookmarkTable.refreshSelection();
		super.setDialogVisible(visible);
	}

	@Override
	protected void init()
	{
		super.init();
	}

	public void setRangeEnabled(boolean enabled)
	{
		getRangeButton().setEnabled(enabled);
	}

	/**
	 * This getter and getEndBookmark both require at least one selected row in the table.
	 */
	public Bookmark getStartBookmark()
	{
		return bookmarkTable.getFirstSelected();
	}

	public Bookmark getEndBookmark()
	{
		return bookmarkTable.getLastSelected();
	}
}
