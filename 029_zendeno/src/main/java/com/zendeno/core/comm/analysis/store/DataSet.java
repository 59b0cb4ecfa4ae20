package com.zendeno.core.comm.analysis.store;

import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntIterator;

/**
 * The event ids of one probe, with the descriptor and meta data they were recorded under. Ids
 * above the highest index the data set was created with are not kept.
 */
public class DataSet {
    private final String name;
    private final EventDescriptor descriptor;
    private final ProbeMetaData metaData;
    private final long highestIndex;
    private final IntArrayList ids = new IntArrayList();

    DataSet(String name, EventDescriptor descriptor, ProbeMetaData metaData, long highestIndex) {
        this.name = name;
        this.descriptor = descriptor;
        this.metaData = metaData;
        this.highestIndex = highestIndex;
    }

    public synchronized void addIds(IntCollection newIds) {
        for (IntIterator it = newIds.iterator(); it.hasNext(); ) {
            int id = it.nextInt();
            if (id <= highestIndex) {
                ids.add(id);
            }
        }
    }
}
