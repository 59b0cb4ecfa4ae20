/*
 * Integer column that shows the instance count of each entry's heap dump set data, with a default
 * width of 120.
 */
package com.zendeno.frontend.k.c.b.b.columns;

import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.ColumnType;

public class ObjectCountColumn
		extends AbstractColumn {
	public ObjectCountColumn() {
		super(FrontendMessages.getMessage("object.count.column"));
	}


	@Override
	public Object getValue(HeapDumpSetCollection.Entry entry) {
		// The count comes from the entry's heap dump set data, not from the entry itself.
		return entry.getHeapDumpSetData().getInstanceCount();
	}


	@Override
	public ColumnType getType() {
		return ColumnType.INTEGER_NUMBER;
	}


	@Override
	protected int getDefaultWidth() {
		return 120;
	}
}
