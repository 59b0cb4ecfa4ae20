/*
 * Base class that fixes the row type of grid columns to heap dump set collection entries; it only
 * passes its title on.
 */
package com.zendeno.frontend.k.c.b.b.columns;

import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.frontend.d.b.grid.ColumnBase;

public abstract class AbstractColumn extends ColumnBase<HeapDumpSetCollection.Entry> {
	protected AbstractColumn(String title) { super(title); }
}
