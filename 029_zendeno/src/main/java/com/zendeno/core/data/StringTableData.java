/*
 * Reads a table of strings keyed by long ID. A true flag comes before each ID and UTF string, and
 * a false flag ends the table.
 */
package com.zendeno.core.data;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import com.zendeno.agent.io.DataReader;

import java.io.IOException;

public class StringTableData extends ProfilingData {

    private Long2ObjectMap<String> strings;


    public StringTableData() {
        strings = new Long2ObjectOpenHashMap<String>();
    }


    @Override
    public void read(DataReader dataReader, int serverVersion) throws IOException {
        // Repeated reads add to the same map, and a later string for an existing ID replaces the
        // earlier one.
        while (dataReader.readBoolean()) {
            long id = dataReader.readLong();
            String string = dataReader.readUTF();
            strings.put(id, string);
        }
    }


    public Long2ObjectMap<String> getStrings() {
        return strings;
    }


    @Override
    public boolean isReadOnly() {
        return false;
    }


    @Override
    public boolean hasResult() {
        return false;
    }
}
