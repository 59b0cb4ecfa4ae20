package com.zendeno.frontend.controlobjects.columns;

import com.zendeno.core.model.HotspotSource;
import com.zendeno.frontend.d.b.grid.ColumnType;

/**
 * Free text of the object, in a wide column sorted ascending.
 */
public class TextColumn extends ObjectColumn
{
    public TextColumn(String displayName)
    {
        super(displayName);
        setAscending(true);
    }

    @Override
    public Object getValue(HotspotSource entry)
    {
        return entry.getText();
    }

    @Override
    public ColumnType getValueType()
    {
        return ColumnType.STRING;
    }

    @Override
    public int getWidth()
    {
        return 400;
    }

    @Override
    protected int getDisplayPriority()
    {
        return -1;
    }
}
