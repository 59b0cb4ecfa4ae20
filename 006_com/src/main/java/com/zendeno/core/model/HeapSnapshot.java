/*
 * Pairs a root TraceNode with an int-keyed table of types that is shared by reading, writing and
 * lookup. The read and write methods delegate to the root node and pass it the same table, so
 * getEntry and getTypes see whatever the last read filled in. The writeEmpty method writes a
 * single false boolean and no node data.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import com.zendeno.core.collections.api.maps.IntObjectHashMap;

import java.io.DataOutput;
import java.io.IOException;

public class HeapSnapshot {
    private TraceNode store;
    private IntObjectHashMap types;

    public HeapSnapshot() {
        store = new TraceNode();
        types = new IntObjectHashMap();
    }

    public void read(DataReader reader, int version, Long2LongMap dataContext) throws IOException {
        store.read(reader, version, types, dataContext);
    }

    public static void writeEmpty(DataOutput dos) throws IOException {
        dos.writeBoolean(false);
    }

    public void write(DataWriter writer) throws IOException {
        store.write(writer, types);
    }

    /**
     * The table entry is cast to TraceNode.
     */
    public TraceNode getEntry(int index) {
        return (TraceNode) types.get(index);
    }

    public IntObjectHashMap getTypes() {
        return types;
    }
}
