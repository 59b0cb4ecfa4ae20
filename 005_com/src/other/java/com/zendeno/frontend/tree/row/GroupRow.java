/*
 * Row whose children live in a replaceable list that starts as an empty ArrayList.
 */
package com.zendeno.frontend.tree.row;

import com.jidesoft.grid.Row;

import java.util.ArrayList;
import java.util.List;

public abstract class GroupRow extends BaseRow {

	protected List children = new ArrayList();

	protected GroupRow(Long rowId) {
		super(rowId);
	}

	@Override
	public List getChildren() {
		return children;
	}

	@Override
	public void setChildren(List children) {
		// Each new child gets this row as its parent, and every element must be a Row or the cast
		// fails. A null list is stored as given and skips the loop.
		this.children = children;
		if (this.children != null) {
			for (Object child : this.children) {
				Row row = (Row) child;
				row.setParent(this);
			}
		}
	}
	
	@Override
	public void trimToSize2() {
		super.trimToSize2();
		// Only an ArrayList is trimmed; a list of any other type stays as it is.
		if (children instanceof ArrayList) {
			((ArrayList) children).trimToSize();
		}
	}
}
