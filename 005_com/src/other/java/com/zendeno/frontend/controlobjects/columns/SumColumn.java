/*
 * Column showing a sum of additional data for one probed object. It uses two indices:
 * sumStatIndex, passed to StatColumn, picks which sums entry to read, and its own statIndex picks
 * which additional-data sum inside that entry. The header is the statistic name followed by base
 * and the sum label.
 */
package com.zendeno.frontend.controlobjects.columns;

import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.probes2.ProbeMessages;

public class SumColumn extends StatColumn
{
    private int statIndex;

    public SumColumn(int sumStatIndex, String displayName, String base, int statIndex)
    {
        super(sumStatIndex, displayName, base + " " + ProbeMessages.getString("sum.column"));
        this.statIndex = statIndex;
    }

    public Long getSum(ProbedObject entry)
	{
		long sum = computeTotal(entry);
		return sum;
	}

	@Override
	protected long computeTotal(ProbedObject entry)
	{
		return getStat(entry).getAdditionalDataSum(statIndex);
	}

	@Override
	public ColumnType getType()
	{
		return ColumnType.INTEGER_NUMBER;
	}

    @Override
    public Object getValue(ProbedObject entry)
    {
        return getSum(entry);
    }
}
