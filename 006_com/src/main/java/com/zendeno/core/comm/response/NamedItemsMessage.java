/*
 * Reads a flag-terminated list of NamedItem records and then an optional label, after the common
 * fields.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NamedItemsMessage extends ProfilingData {
    private List items;
    private String label;

    public NamedItemsMessage() {
        items = new ArrayList();

    }

    @Override
    public void read(DataReader dataReader, int i)
            throws IOException
    {
        super.read(dataReader, i);
        // Each true flag is followed by one item's code and name, and a false flag ends the list.
        while(dataReader.readBoolean()) {
            items.add(new NamedItem(dataReader));
        }
        // Without this flag the label stays null.
        if(dataReader.readBoolean()) {
            label = dataReader.readUTF();
        }
    }

    public String getLabel() {
        return label;
    }

    public List getItems() {
        return items;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }
}
