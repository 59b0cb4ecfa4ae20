/*
 * Text column that shows each entry's identifier, with a default width of 400 and a maximum width
 * value of -1.
 */
package com.zendeno.frontend.k.c.b.b.columns;

import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.ColumnType;

public class DescriptionColumn extends AbstractColumn {
	public DescriptionColumn() { super(FrontendMessages.getMessage("description.column")); }

	@Override
	public String getValue(HeapDumpSetCollection.Entry value) {
		// Returns the identifier unchanged, so a null identifier reaches the renderer as null.
		return value.getIdentifier();
	}

	@Override
	public ColumnType getType() {
		return ColumnType.STRING;
	}

	@Override
	public int getDefaultWidth() { return 400; }

	@Override
	public int getMaxWidth() {
		return -1;
	}
}
