/*
 * Grid column that shows each flag's value, typed as a string and 400 wide by default, and sorts
 * it by text.
 */
package com.zendeno.frontend.flag.column;

import com.zendeno.agent.gc.messages.FlagValue;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.util.Map;

public class FlagValueColumn extends FlagColumn
{

    public FlagValueColumn()
    {
        super(ProbeMessages.getString("flag.value.column"));
    }

    @Override
    public Object getValue(final Map.Entry<String, FlagValue> entry)
    {
        return entry.getValue().getValue();
    }

    @Override
    public ColumnType getType()
    {
        return ColumnType.STRING;
    }

    @Override
    public int getDefaultWidth()
    {
        return 400;
    }

    @Override
    public int getMaxWidth()
    {
        return -1;
    }

    @Override
    protected int compareValues(final Comparable comparable1, final Comparable comparable2)
    {
        return comparable1.toString().compareTo(comparable2.toString());
    }
}
