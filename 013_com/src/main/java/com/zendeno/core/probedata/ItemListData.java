/*
 * Reads a list of data items from the agent stream, each preceded by a true flag, and keeps only
 * those not marked ignored; the data counts as aggregated but not timed.
 */
package com.zendeno.core.probedata;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.core.model.DataItem;

import java.io.IOException;
import java.util.ArrayList;

public class ItemListData extends ProbeData
{
    private final ArrayList<DataItem> items = new ArrayList<DataItem>();

    /**
     * Returns the live list itself, so changes a caller makes show up here too.
     */
    public ArrayList<DataItem> getItems()
    {
        return items;
    }

    @Override
    public void readFrom(AgentDataInput in, int version) throws IOException
    {
        // A false flag ends the list, so a stream that starts with false yields no items.
        while (in.readBoolean())
        {
            DataItem item = new DataItem();
            item.read(in, version);
            if (!item.isIgnored()) items.add(item);
        }
    }

    @Override
    public boolean isTimed()
    {
        return false;
    }

    @Override
    public boolean isAggregated()
    {
        return true;
    }

}
