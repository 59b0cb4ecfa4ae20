package com.zendeno.frontend.memory.allocation;

import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.CallTree;

/**
 * Call tree model whose only change is to report its values as sizes (SIZE) rather than times.
 */
class SizeColumn extends CallTree
{
	public SizeColumn(AbstractCallTreeView callTreeView)
	{
		super(callTreeView);
	}

	@Override
	public com.zendeno.frontend.d.b.panels.CallTree getMode()
	{
		return com.zendeno.frontend.d.b.panels.CallTree.SIZE;
	}
}
