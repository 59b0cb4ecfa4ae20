/*
 * Base for requests that write per-key statistics of a heap object set. bind must supply the set
 * and the analysis before write; otherwise write fails on the null fields. write groups objects by
 * the depth of their record entry, sums shallow sizes and counts per group, then appends the limit
 * and the probe selection. Subclasses call super.write first and add their own fields after it.
 * setOptions returns this cast to T so that calls can be chained.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.dump.outgoing.RecordEntry;
import com.zendeno.core.recording.ProbeSelection;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.maps.IntKeyArrayMap;
import com.zendeno.core.util.collections.maps.IntKeyMap;
import com.zendeno.core.util.collections.maps.MapIterator;

import java.io.IOException;

public abstract class StatsRequest<T extends StatsRequest> extends BaseRequest {
    private HeapObjectSet source;
    private HeapAnalysis resolver;
    private int limit;
    private ProbeSelection options;

    public StatsRequest(int id, int limit) {
        super(id);
        this.limit = limit;
    }

    public T setOptions(ProbeSelection options) {
        this.options = options;
        return (T) this;
    }

    @Override
    public void write(AgentDataOutput output, int i) throws IOException {
        // sums the shallow sizes and counts the objects for each non-zero key
        IntKeyMap map = new IntKeyArrayMap<>();
        IntIterator index = source.iterateObjects();
        while (index.hasNext()) {
            int instanceIndex = index.next();
            RecordEntry recordEntry = resolver.getEntryAt(instanceIndex);
            int selectedIndex = recordEntry.getDepth();
            // For example, objects with depths 3, 3 and 0 and sizes 16, 24 and 8 yield one group:
            // key 3, with total 40 and count 2.
            if (selectedIndex != 0) {
                Accumulator accumulator = (Accumulator) map.get(selectedIndex);
                if (accumulator == null) {
                    map.put(selectedIndex, accumulator = new Accumulator());
                }
                accumulator.add(recordEntry.getShallowSize());
            }
        }
        output.writeInt(map.size());
        MapIterator iterator = map.iterator();
        while (iterator.hasNext()) {
            iterator.advance();
            int classIndex = iterator.key();
            // The group key is turned into an entry through getCacheSize and then getInstanceIndex
            // before writing. Groups come out in whatever order the map iterator yields.
            output.writeEntry(resolver.getInstanceIndex(resolver.getCacheSize(classIndex)));
            output.writeLong(((Accumulator) iterator.value()).total);
            output.writeInt(((Accumulator) iterator.value()).count);
        }
        output.writeInt(this.limit);
        ProbeSelection.writeSelection(this.options, output);
    }

    public void bind(HeapObjectSet source, HeapAnalysis resolver) {
        this.source = source;
        this.resolver = resolver;
    }

    private static class Accumulator {
        long total;
        int count;

        public void add(long value) {
            ++this.count;
            this.total += value;
        }
    }
}
