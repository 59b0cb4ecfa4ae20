/*
 * A monitor event that also serves as a leaf table row. It stores only its parent and answers
 * sibling queries through that parent. It is not editable and has no converter, editor or cell
 * class. Its filter matches events whose timestamp equals this event's timestamp.
 */
package com.zendeno.frontend.tree.row;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.Node;
import com.jidesoft.grid.Row;
import com.zendeno.core.model.MonitorEvent;
import com.zendeno.frontend.tree.filter.CallIdFilter;
import com.zendeno.frontend.tree.filter.HiddenElementFilter;

public class TraceMethodRow extends MonitorEvent implements Row, HiddenElementRow {

	private Expandable parent;

	public TraceMethodRow() {
	}

	@Override
	public boolean isCellEditable(int i) {
		return false;
	}

	@Override
	public Object getValueAt(int index) {
		switch (index) {
		case 0:
			return this;
		case 1:
			return null;
		case 2:
			return getCount();
		default:
			throw new RuntimeException(String.valueOf(index));
		}
	}

	@Override
	public void setValueAt(Object o, int i) {
	}

	@Override
	public int getLevel() {
		// Level counts parents up the chain: a row without a parent is level 0, and its child is
		// level 1.
		return getParent() != null ? getParent().getLevel() + 1 : 0;
	}

	@Override
	public Expandable getParent() {
		return parent;
	}

	@Override
	public ConverterContext getConverterContextAt(int i) {
		return null;
	}

	@Override
	public EditorContext getEditorContextAt(int i) {
		return null;
	}

	@Override
	public Class getCellClassAt(int i) {
		return null;
	}

	@Override
	public void rowUpdated() {
	}

	@Override
	public void cellUpdated(int i) {
	}

	@Override
	public Node getNextSibling() {
		if (getParent() == null) {
			return null;
		}
		// Siblings are found by this row's index within its parent. A row without a parent has no
		// siblings.
		int rowIndex = getParent().getChildIndex(this);
		if (rowIndex < getParent().getChildrenCount()) {
			return (Node) getParent().getChildAt(rowIndex + 1);
		} else {
			return null;
		}
	}

	@Override
	public Node getPreviousSibling() {
		if (getParent() == null) {
			return null;
		}
		int rowIndex = getParent().getChildIndex(this);
		// The first child has no previous sibling.
		if (rowIndex > 0) {
			return (Node) getParent().getChildAt(rowIndex - 1);
		} else {
			return null;
		}
	}

	@Override
	public void setParent(Expandable expandable) {
		// GroupRow.setChildren links a child row to its parent through this method.
		parent = expandable;
	}

	@Override
	public HiddenElementFilter createFilter() {
		// This event's timestamp becomes the call id that CallIdFilter compares with other events'
		// timestamps.
		return new CallIdFilter(getTimestamp());
	}

}
