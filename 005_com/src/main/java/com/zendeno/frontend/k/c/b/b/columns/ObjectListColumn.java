/*
 * Size-style column that shows one element of each entry's detail list, chosen by the fixed index
 * given at construction.
 */
package com.zendeno.frontend.k.c.b.b.columns;

import com.zendeno.core.snapshot.HeapDumpSetCollection;

import java.util.List;

public class ObjectListColumn extends SizeColumn {
	private int index;

	public ObjectListColumn(HeapDumpSetCollection.Column column, int index) {
		super(column.getName());
		this.index = index;
		// The column gets size formatting only when the source column is sortable; otherwise the
		// raw value is rendered.
		setFormatSize(column.isSortable());
	}

	@Override
	public Object getValue(HeapDumpSetCollection.Entry value) {
		List details = value.getDetails();
		// Entries without a detail list show Integer 0 instead of looking up the index.
		return details != null ? details.get(index) : Integer.valueOf(0);
	}
}
