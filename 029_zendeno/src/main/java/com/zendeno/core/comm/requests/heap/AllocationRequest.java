package com.zendeno.core.comm.requests.heap;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntIterator;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.engine.HeapEntry;

import java.io.IOException;

/**
 * Asks for the recorded allocations of the objects in the set at the index. Before it is passed
 * on, prepare sums the objects of the set per allocation trace, the trace id each record keeps
 * when traces were stored: the number of objects and their shallow size. Objects without a trace
 * (0) are left out.
 */
public class AllocationRequest extends DataSetRequest {
    private final Int2IntOpenHashMap counts = new Int2IntOpenHashMap();
    private final Int2LongOpenHashMap sizes = new Int2LongOpenHashMap();

    public AllocationRequest(int setIndex) {
        super(setIndex);
    }

    /**
     * A record that cannot be read is only logged, like the other ids resolved before a request
     * is passed on.
     */
    public void prepare(DataPool dataSet, AbstractHeapAnalysis analysis) {
        counts.clear();
        sizes.clear();
        if (!analysis.isStored()) {
            return;
        }
        IntIterator ids = dataSet.objectIterator();
        while (ids.hasNext()) {
            try {
                HeapEntry entry = analysis.getRecord(ids.nextInt());
                int trace = entry.getSlotCount();
                if (trace != 0) {
                    counts.addTo(trace, 1);
                    sizes.addTo(trace, entry.getSize());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        super.read(in, version);
        counts.clear();
        sizes.clear();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            int trace = in.readInt();
            counts.put(trace, in.readInt());
            sizes.put(trace, in.readLong());
        }
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        super.write(out, version);
        out.writeInt(counts.size());
        for (Int2IntMap.Entry entry : counts.int2IntEntrySet()) {
            out.writeInt(entry.getIntKey());
            out.writeInt(entry.getIntValue());
            out.writeLong(sizes.get(entry.getIntKey()));
        }
    }
}
