/*
 * Column that shows the formatted method name of each statistics entry as a string. Names are
 * resolved lazily through the owner's method catalog and cached on the entry itself.
 */
package com.zendeno.frontend.k.b.e.column;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.snapshot.MethodStatistics.Entry;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.advancedcpu.outlier.OutlierDetectionPanel;

public class MethodColumn extends OutlierColumnBase
{

	public MethodColumn(OutlierDetectionPanel owner)
	{
		super(CpuMessages.getString("method.column"), owner); //$NON-NLS-1$
	}

	@Override
	public Object getCellValue(Entry e)
	{
		return getMethodName(e, getOwner());
	}

	/**
	 * Static, so callers outside the column get the same cached name. The first call for an entry
	 * formats the name at method aggregation level and stores it with setCachedName, and later
	 * calls return the stored string without going to the catalog.
	 */
	public static String getMethodName(Entry e, OutlierDetectionPanel owner)
	{
		String methodName = e.getCachedName();
		if (methodName == null)
		{
			// The cast requires the owner's context to be a FrontendContext, and any other context
			// type throws ClassCastException.
			FrontendContext ctx = (FrontendContext) owner.getContext();
			methodName = ctx.getMethodCatalog().formatMethodName(e.getMethodId(), 0, AggregationLevel.METHOD);
			e.setCachedName(methodName);
		}
		return methodName;
	}

	@Override
	protected int getPreferredWidth()
	{
		return 180;
	}

	@Override
	protected int getPreferredAlignment()
	{
		return -1;
	}

	@Override
	public ColumnType getDataType()
	{
		return ColumnType.STRING;
	}

}
