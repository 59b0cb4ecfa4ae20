/*
 * Grid column showing the count stored in a probed object's sums for the statistic index handed to
 * StatColumn. The same count is the cell value and, through computeTotal, the basis for the total
 * that StatColumn asks the grid to calculate.
 */
package com.zendeno.frontend.controlobjects.columns;

import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.probes2.ProbeMessages;

public class CountColumn extends StatColumn
{
    public CountColumn(int statIndex, String displayName)
	{
		super(statIndex, displayName, ProbeMessages.getString("count.column"));
	}

    /**
     * Returns the primitive count boxed as a Long, so getValue can hand the grid an object.
     */
    public Long getCount(ProbedObject entry)
	{
		return countOf(entry);
	}

	@Override
	protected long computeTotal(ProbedObject entry)
	{
		return countOf(entry);
	}

    private long countOf(ProbedObject entry)
    {
        ControlObjectInfo.Sums stat = getStat(entry);
        return stat.getCount();
    }

    @Override
	public ColumnType getType()
	{
		return ColumnType.INTEGER_NUMBER;
	}

    @Override
    public Object getValue(ProbedObject entry)
    {
        return getCount(entry);
    }
}
