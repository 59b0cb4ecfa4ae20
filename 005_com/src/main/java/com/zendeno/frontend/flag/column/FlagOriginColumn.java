/*
 * Grid column that shows the origin recorded in each flag's FlagValue as a string, with a default
 * width of 200.
 */
package com.zendeno.frontend.flag.column;

import com.zendeno.agent.gc.messages.FlagValue;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.util.Map;

public class FlagOriginColumn extends FlagColumn
{

    public FlagOriginColumn()
    {
        super(ProbeMessages.getString("flag.origin.column"));
    }

    @Override
    public Object getValue(final Map.Entry<String, FlagValue> entry)
    {
        return entry.getValue().getOrigin();
    }

    @Override
    public ColumnType getType()
    {
        return ColumnType.STRING;
    }

    @Override
    public int getDefaultWidth()
    {
        return 200;
    }
}
