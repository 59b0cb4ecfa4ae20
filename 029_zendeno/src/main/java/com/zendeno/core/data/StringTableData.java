package com.zendeno.core.data;

import com.zendeno.agent.collections.longs.LongHashMap;
import com.zendeno.agent.collections.longs.LongMap;
import com.zendeno.agent.io.DataReader;

import java.io.IOException;

public class StringTableData extends ProfilingData {

    private LongMap<String> strings;


    public StringTableData() {
        strings = new LongHashMap<String>();
    }


    @Override
    public void read(DataReader dataReader, int serverVersion) throws IOException {
        // Pairs of ID and string, ended by a false flag. A repeated ID keeps the last string read.
        while (dataReader.readBoolean()) {
            long id = dataReader.readLong();
            String string = dataReader.readUTF();
            strings.put(id, string);
        }
    }


    public LongMap<String> getStrings() {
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
