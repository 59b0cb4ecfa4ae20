/*
 * Reads a set of long ids and then an optional label from the stream, after the common fields, and
 * exposes them as a filter set and a label.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.collections.api.sets.LongSet;
import com.zendeno.core.primitives.PrimitiveLongSet;

import java.io.IOException;

public class ClassFilterMessage extends ProfilingData {
    private LongSet treeCache = new PrimitiveLongSet();
    private String label;

    @Override
    public void read(DataReader dataReader, int classVersion)
            throws IOException
    {
        super.read(dataReader, classVersion);
        // A true flag comes before each id and a false flag ends the list, so an empty set is a
        // single false.
        while(dataReader.readBoolean()) {
            treeCache.add(dataReader.readLong());
        }
        // A false flag here leaves the label null.
        if(dataReader.readBoolean()) {
            label = dataReader.readUTF();
        }
    }

    public String getLabel() {
        return label;
    }

    public LongSet getFilter() {
        return treeCache;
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
