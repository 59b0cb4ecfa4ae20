/*
 * String column whose header comes from one message key and whose cells all show the same
 * localized text, whatever row is asked for.
 */
package com.zendeno.frontend.controlobjects.columns;

import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.probes2.ProbeMessages;

public class TransposedHeaderColumn extends ObjectColumn
{
	public TransposedHeaderColumn()
	{
		super(ProbeMessages.getString("transposed.header.column"));
	}

    @Override
    public Object getValue(ProbedObject entry)
    {
        return ProbeMessages.getString("value.column");
    }

	@Override
	public ColumnType getType()
	{
		return ColumnType.STRING;
	}
}
