/*
 * Base for expandable table rows that carry a row id, a label and an icon.
 */
package com.zendeno.frontend.tree.row;

import com.jidesoft.grid.AbstractExpandableRow;

import javax.swing.Icon;

public abstract class BaseRow extends AbstractExpandableRow implements HiddenElementRow {

	private Long rowId;

	protected BaseRow(Long rowId) {
		this.rowId = rowId;
	}
	
	public Long getRowId() {
		return rowId;
	}

	public abstract String getLabel();

	public abstract Icon getIcon();

	@Override
	public Object getValueAt(int index) {
		switch (index) {
		case 0:
			return this;
		case 1:
			if (this instanceof Countable) {
				Countable countable = (Countable) this;
				return countable.getHits();
			}
			return getChildrenCount();
		case 2:
			return rowId;
		default:
			throw new RuntimeException(String.valueOf(index));
		}
	}

	/**
	 * No-op hook that subclasses extend to shrink their child storage.
	 */
	public void trimToSize2() {
		// Do nothing
	}
	
}
