/*
 * Column that shows each entry's index under a localized priority title, with the STRING column
 * type and a default width of 50.
 */
package com.zendeno.frontend.k.c.b.b.columns;

import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

public class PriorityColumn extends AbstractColumn {
	public PriorityColumn()
	{
		super(HeapWalkerMessages.getString("priority.column"));
	}

	@Override
	public Integer getValue(HeapDumpSetCollection.Entry entry) {
		// The value is the entry's own index, returned as an Integer.
		return entry.getIndex();
	}

	@Override
	public ColumnType getType() {
		return ColumnType.STRING;
	}

	@Override
	public int getDefaultWidth() {
		return 50;
	}
}
