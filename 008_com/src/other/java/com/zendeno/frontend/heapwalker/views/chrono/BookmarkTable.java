/*
 * Bookmark table for the range dialog, limited to one contiguous block of rows. Its selection
 * listener enables the dialog's range button only when more than one row is selected.
 * refreshSelection reloads the rows from the main window and disables the button until a new block
 * is chosen.
 */
package com.zendeno.frontend.heapwalker.views.chrono;

import com.zendeno.core.model.Bookmark;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.export.TableContext;
import com.zendeno.frontend.table.AbstractTablePanel;
import com.zendeno.frontend.ui.tables.bookmarks.BookmarkModel;
import com.zendeno.view.settings.ViewPanel;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class BookmarkTable extends AbstractTablePanel<MainWindow, BookmarkModel> {
	private BookmarkRangeDialog rangeDialog;

	public BookmarkTable(BookmarkRangeDialog rangeDialog, TableContext<MainWindow> tableContext) {
		super(tableContext);
		this.rangeDialog = rangeDialog;
		initialize();
	}

	@Override
	public ViewPanel createFilter() {
		return null;
	}

	@Override
	protected String getTitle() {
		return "Bookmarks";
	}

	@Override
	protected void configureTable() {
		super.configureTable();
		// Single-interval selection makes the first and last selected rows the two ends of one
		// contiguous block.
		getTable().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
	}

	@Override
	protected void addSelectionListener() {
		super.addSelectionListener();
		final JTable t = getTable();
		t.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				rangeDialog.setRangeEnabled(t.getSelectedRows().length > 1);
			}
		});
	}

	@Override
	protected void onRefresh() {
	}

	@Override
	protected BookmarkModel createModel() {
		return new BookmarkModel(this);
	}
	
	public void refreshSelection()
	{
		// Items come from getMainPanel2().getSortedItems(), so the row order follows that list.
		getModel().setItems(getMainWindow().getMainPanel2().getSortedItems());
		rangeDialog.setRangeEnabled(false);
		updateTable();
	}

	public Bookmark getFirstSelected()
	{
		// Both getters index into getSelectedRows(), so they need a non-empty selection; with rows
		// 2 to 5 selected they return rows 2 and 5.
		return getModel().getRow(getTable().getSelectedRows()[0]);
	}

	public Bookmark getLastSelected()
	{
		int[] rows = getTable().getSelectedRows();
		return getModel().getRow(rows[rows.length - 1]);
	}
}
