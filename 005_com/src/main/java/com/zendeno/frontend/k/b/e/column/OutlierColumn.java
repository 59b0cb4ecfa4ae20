/*
 * Column that shows the outlier coefficient of each entry: how far its maximum time exceeds its
 * mean, relative to that mean, as a fractional number.
 */
package com.zendeno.frontend.k.b.e.column;

import com.zendeno.core.calltree.snapshot.MethodStatistics.Entry;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.advancedcpu.outlier.OutlierDetectionPanel;

public class OutlierColumn extends OutlierColumnBase
{

	public static final String shortTitle = CpuMessages.getString("outlier.coefficient.short.column"); //$NON-NLS-1$

	public OutlierColumn(OutlierDetectionPanel owner)
	{
		super(shortTitle, CpuMessages.getString("outlier.coefficient.column"), owner);
		setDescription(CpuMessages
				.getHtml("outlier.coefficient.short.column", //$NON-NLS-1$
						"The outlier coefficient shows you how much the maximum observed execution time deviates from the average execution time. It is calculated as<p><tt>(maximum time - average time) / average time</tt></p>")); //$NON-NLS-1$
	}

	@Override
	public Object getCellValue(Entry o)
	{
		long invocations = o.getInvocations();
		// Zero invocations return the boxed Integer 0, not a Double.
		if (invocations == 0)
			return 0;
		// Worked case: a total of 100 over 4 invocations gives an average of 25. A maximum of 75
		// then gives (75 - 25) / 25 = 2.0. The average is truncated by integer division.
		long average = o.getTotalTime() / invocations;
		// When the average is 0, the divisor becomes 1, so the result equals the maximum time.
		return 1.0 * (o.getMaxTime() - average) / (average == 0 ? 1 : average);
	}

	@Override
	protected int getPreferredWidth()
	{
		return 150;
	}

	@Override
	protected int getPreferredAlignment()
	{
		return 2;
	}

	@Override
	public ColumnType getDataType()
	{
		return ColumnType.FRACTIONAL_NUMBER;
	}

}
