/*
 * Size column that shows each entry's shallow size, taken straight from the entry, under a
 * localized heap walker title.
 */
package com.zendeno.frontend.k.c.b.b.columns;

import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

public class ShallowSizeColumn extends SizeColumn {
	@Override
	public Object getValue(HeapDumpSetCollection.Entry value) { return value.getSize(); }

	public ShallowSizeColumn() { super(HeapWalkerMessages.getString("shallow.size.column")); }
}
