/*
 * Lists bookmarks for the range dialog and limits selection to one contiguous interval. The number
 * of selected rows drives the state of the dialog's accept button.
 */
package com.zendeno.frontend.heapwalker.bookmarks;

import com.zendeno.backend.config.ComparisonConfig;
import com.zendeno.core.events.Bookmark;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.SectionViewFilterPanel;
import com.zendeno.frontend.display.base.table.Renderer;
import com.zendeno.frontend.display.base.table.TableBase;
import com.zendeno.frontend.views.toolbar.bookmarks.BookmarkTableModel;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class BookmarkTable extends TableBase {

	private BookmarkRangeDialog rangeDialog;

	public BookmarkTable(BookmarkRangeDialog dialog, SectionViewFilterPanel<MainWindow> view) {
		super(view);
		rangeDialog = dialog;
		setupTable();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComparisonConfig createFooterModel() {
		return null;
	}

	@Override
	public String getColumnTitle() {
		return FrontendMessages.getMessage("bookmarks.column");
	}

	@Override
	protected void configureSelection() {
		super.configureSelection();
		// Single interval selection keeps the chosen rows contiguous, so the first and last
		// selected rows bound the whole range.
		getTable().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
	}

	@Override
	protected void installSelectionListener() {
		super.installSelectionListener();

		final JTable table = getTable();
		// Accept stays disabled for zero or one selected rows and is enabled for two or more.
		table.getSelectionModel().addListSelectionListener(
			e -> rangeDialog.setOkEnabled(table.getSelectedRows().length > 1)
		);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onSelectionReset() {
		// ignored
	}

	protected BookmarkTableModel createBookmarkModel() {
		return new BookmarkTableModel(this);
	}

	public void applyBookmarkRange() {
		((BookmarkTableModel) getModel()).setRange(((MainWindow) getMainWindow()).getFrameContext().getBookmarkRange());
		rangeDialog.setOkEnabled(false);
		updateView();
	}

	public Bookmark getFirstSelectedData() {
		// Needs at least one selected row, because an empty selection makes the [0] access throw;
		// the dialog only enables accept with two or more rows selected.
		return (Bookmark) ((BookmarkTableModel) getModel()).getRecordAt(getTable().getSelectedRows()[0]);
	}

	public Bookmark getLastSelectedData() {
		int[] selectedRows = getTable().getSelectedRows();
		// Reads the last element of the same selected-row array, which is the other end of the
		// contiguous interval.
		return (Bookmark) ((BookmarkTableModel) getModel()).getRecordAt(selectedRows[selectedRows.length - 1]);
	}

	@Override
	protected Renderer createModel() {
		return createBookmarkModel();
	}
}
