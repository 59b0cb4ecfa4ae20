package com.zendeno.frontend.memory.allocation;

import com.zendeno.frontend.report.export.columns.SizeMode;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.CallTree;

/**
 * Call tree model whose only change is to report sizes in SizeMode.SIZE rather than another size
 * mode.
 */
class SizeColumn extends CallTree
{
	public SizeColumn(AbstractCallTreeView callTreeView)
	{
		super(callTreeView);
	}

	public SizeMode getSizeMode()
	{
		return SizeMode.SIZE;
	}
}
