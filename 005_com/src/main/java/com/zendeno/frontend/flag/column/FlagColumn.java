/*
 * Abstract base for grid columns whose rows are map entries from a flag name to its FlagValue;
 * subclasses supply the cell value.
 */
package com.zendeno.frontend.flag.column;

import com.zendeno.agent.gc.messages.FlagValue;
import com.zendeno.frontend.d.b.grid.ColumnBase;

import java.util.Map;

public abstract class FlagColumn extends ColumnBase<Map.Entry<String, FlagValue>>
{

    public FlagColumn(String name)
    {
        super(name);
    }

}
