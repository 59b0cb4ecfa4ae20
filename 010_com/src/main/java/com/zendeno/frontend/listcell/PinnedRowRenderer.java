/*
 * Renders rows of a pinned table view, showing the 12-pixel pin icon on every row when the view's
 * cache is the pinned one and the base icon otherwise.
 */
package com.zendeno.frontend.listcell;

import com.welneria.framework.gui.ThemedSvgIcon;
import com.zendeno.core.data.DataRecord;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.histogram.CellContainer;

public class PinnedRowRenderer<R extends DataRecord> extends StyledCellRenderer<R> {
	/**
	 * Loaded once and shared by all instances.
	 */
	private static final ThemedSvgIcon pinIcon = Dialogs.loadSvgIcon("pin.svg", 12);
	
	public PinnedRowRenderer(PinnedTableView<?, R> tableView) {
		super(tableView);
	}
	
	public PinnedTableView<?, R> getPinnedTableView() {
		return (PinnedTableView<?, R>) super.getListView();
	}
	
	@Override
	protected ThemedSvgIcon getCellIcon(R r) {
		if (getPinnedTableView().getCache().isPinned()) {
			return pinIcon;
		}
		else {
			return super.getCellIcon(r);
		}
	}
	
	@Override
	public CellListView getListView() {
		// The list view and the parent component are both the pinned table view.
		return getPinnedTableView();
	}

	@Override
	public CellContainer getParentComponent() {
		return getPinnedTableView();
	}
}
