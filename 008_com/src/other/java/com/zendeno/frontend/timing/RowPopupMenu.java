/*
 * Popup menu bound to one row of a FilteredListPanel. showPopup stores that row, and every show or
 * hide reselects it in the owner's view by identity. Hiding clears the row's highlight, so a row
 * must be set before the menu is hidden.
 */
package com.zendeno.frontend.timing;

import com.zendeno.core.statistics.StatRow;
import com.zendeno.frontend.window.common.BasePopupMenu;

import javax.swing.ListModel;

public abstract class RowPopupMenu<R extends StatRow<?>> extends BasePopupMenu {
	private FilteredListPanel<?, R, ?> owner;
	private R selectedRow;

	public RowPopupMenu(FilteredListPanel<?, R, ?> owner) {
		this.owner = owner;
	}

	protected FilteredListPanel<?, R, ?> getOwner() {
		return this.owner;
	}
	
	public R getSelectedRow() {
		return selectedRow;
	}

	public void setSelectedRow(R selectedRow) {
		this.selectedRow = selectedRow;
	}

	@Override
	public void setVisible(boolean b) {
		if (!b) {
			selectedRow.setHighlighted(false);
		}
		super.setVisible(b);
		
		TimelineBarView<R> list = owner.getView();
		ListModel model = list.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			if (model.getElementAt(i) == this.selectedRow) {
				list.selectRow(i);
				break;
			}
		}
	}
}
