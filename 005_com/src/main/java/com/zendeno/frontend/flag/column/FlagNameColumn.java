/*
 * Grid column that shows each flag entry's key as a string, with a default width of 400.
 */
package com.zendeno.frontend.flag.column;

import com.zendeno.agent.gc.messages.FlagValue;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.util.Map;

public class FlagNameColumn extends FlagColumn
{

    public FlagNameColumn()
    {
        super(ProbeMessages.getString("flag.name.column"));
    }

    @Override
    public Object getValue(final Map.Entry<String, FlagValue> entry)
    {
        return entry.getKey();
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

    /**
     * Returns -1, as FlagValueColumn and PhaseNameColumn do; ColumnBase decides how that value is
     * used.
     */
    @Override
    public int getMaxWidth()
    {
        return -1;
    }
}
