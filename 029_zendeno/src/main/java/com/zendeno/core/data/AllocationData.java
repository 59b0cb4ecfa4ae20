/*
 * Reads a set of long IDs and an optional name from the stream. A true flag comes before each ID
 * and a false flag ends the list. One more flag then says whether a UTF name follows.
 */
package com.zendeno.core.data;

import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import com.zendeno.agent.io.DataReader;

import java.io.IOException;

public class AllocationData extends ProfilingData {

    private LongSet ids;

    private String name;


    /**
     * The set is created only here, so repeated reads add to it, and a duplicate ID is kept once.
     */
    public AllocationData() {
        ids = new LongOpenHashSet();
    }


    @Override
    public void read(DataReader dataReader, int serverVersion) throws IOException {
        while (dataReader.readBoolean()) {
            ids.add(dataReader.readLong());
        }
        if (dataReader.readBoolean()) {
            name = dataReader.readUTF();
        }
    }


    public String getName() {
        return name;
    }


    public LongCollection getIds() {
        return ids;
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
