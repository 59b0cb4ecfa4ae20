/*
 * Reads pairs of a long id and a name from the stream into a HashMap keyed by the boxed id. It is
 * neither blocking nor cacheable.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MapMessage extends ProfilingData {
    private Map values;

    public MapMessage() {
        values = new HashMap();
    }

    @Override
    public void read(DataReader dataReader, int i)
            throws IOException
    {
        super.read(dataReader, i);
        // A true flag comes before each pair and a false flag ends the list. A repeated id
        // replaces the earlier name.
        while(dataReader.readBoolean()) {
            long id = dataReader.readLong();
            String name = dataReader.readUTF();
            values.put(id, name);
        }
    }

    public Map getValues() {
        return values;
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
