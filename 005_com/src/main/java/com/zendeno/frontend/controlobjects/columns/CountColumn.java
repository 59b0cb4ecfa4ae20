package com.zendeno.frontend.controlobjects.columns;

import com.zendeno.agent.probe.structures.ProbeObject;
import com.zendeno.core.model.HotspotSource;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.probes2.ProbeMessages;

/**
 * Shows the count from the statistics block at the given index.
 */
public class CountColumn extends StatColumn
{
    public CountColumn(int statIndex, String displayName)
	{
		super(statIndex, displayName, ProbeMessages.getString("count.column"));
	}

    /**
     * Returned boxed so the grid can treat it as a cell value.
     */
    public Long getCount(HotspotSource entry)
	{
		return countOf(entry);
	}

	@Override
	protected long computeValue(HotspotSource entry)
	{
		return countOf(entry);
	}

    private long countOf(HotspotSource entry)
    {
        ProbeObject.Stats stat = getStat(entry);
        return stat.getCount();
    }

    @Override
	public ColumnType getValueType()
	{
		return ColumnType.INTEGER_NUMBER;
	}

    @Override
    public Object getValue(HotspotSource entry)
    {
        return getCount(entry);
    }
}
