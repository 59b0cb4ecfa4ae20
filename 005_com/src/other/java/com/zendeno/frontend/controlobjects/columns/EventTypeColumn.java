/*
 * Hidden string column that turns a probed object's type index into a name from the probe's event
 * metadata. Its default width is 150.
 */
package com.zendeno.frontend.controlobjects.columns;

import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.ColumnType;

public class EventTypeColumn extends ObjectColumn
{
	private FrontendProbeMetaData probe;

	public EventTypeColumn(FrontendProbeMetaData probeDefinition)
	{
		super(FrontendMessages.getMessage("type.column"));
		probe = probeDefinition;
	}

	@Override
	public boolean isVisible()
	{
		return false;
	}

    @Override
    public Object getValue(ProbedObject entry)
	{
		String[] probeTypeNames = probe.getEventMetaData().getTypeNames();
        int typeIndex = entry.getType();
		// Indices that are negative or past the end show <unknown>; with three type names, for
		// example, index 3 is out of range.
		if( typeIndex < 0 || typeIndex >= probeTypeNames.length )
		{
			return "<unknown>";
		}

		return probeTypeNames[typeIndex];
	}

	@Override
	public ColumnType getType()
	{
		return ColumnType.STRING;
	}

	@Override
	protected int getDefaultWidth()
	{
		return 150;
	}

	@Override
	protected int getDisplayPriority()
	{
		return 3;
	}
}
