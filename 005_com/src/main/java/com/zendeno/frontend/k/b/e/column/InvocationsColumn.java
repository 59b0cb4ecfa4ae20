/*
 * Column that shows the raw invocation count of each method statistics entry, typed as an integer
 * number for the grid.
 */
package com.zendeno.frontend.k.b.e.column;

import com.zendeno.core.calltree.snapshot.MethodStatistics.Entry;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.advancedcpu.outlier.OutlierDetectionPanel;

public class InvocationsColumn extends OutlierColumnBase {

	/**
	 * Public so other code can reuse the same short title text. It is read once, when the class is
	 * loaded.
	 */
	public static final String shortTitle = CpuMessages.getString("invocations.short.column");

	public InvocationsColumn(OutlierDetectionPanel owner) {
		super(shortTitle, FrontendMessages.getMessage("invocations.column"), owner); //$NON-NLS-1$
	}

	@Override
	public Object getCellValue(Entry e) {
		// The count is returned unformatted, and getDataType below tells the grid to treat it as
		// an integer.
		return e.getInvocations();
	}

	@Override
	protected int getPreferredWidth() {
		return 70;
	}

	@Override
	protected int getPreferredAlignment() {
		return 2;
	}

	@Override
	public ColumnType getDataType() {
		return ColumnType.INTEGER_NUMBER;
	}

}
