/*
 * Summarises a set of heap objects by sequence value when written. writeTo loads each id from the
 * ReferenceSet through the AbstractHeapReader, sums shallow sizes and counts for each non-zero
 * sequence, then writes those groups and the limit after the inherited fields. setSources must run
 * before writeTo, because writeTo dereferences both fields.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.util.collections.index.HeapIndex;
import com.zendeno.core.util.collections.index.DefaultHeapIndex;
import com.zendeno.core.util.collections.index.ObjectCursor;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.data.HeapItemDump;
import com.zendeno.core.data2.AbstractHeapReader;
import com.zendeno.core.data2.ReferenceSet;

import java.io.IOException;

abstract public class AggregatedRequest extends Message {

    /**
     * Running shallow-size total and object count for one sequence; total is a long so that sums
     * of many int sizes do not wrap.
     */
    private static class Accumulator {
        long total;
        int count;

        public void add(int value) {
            count++;
            total += value;
        }
    }

    private int limit;
    private ReferenceSet source;
    private AbstractHeapReader lookup;

    public AggregatedRequest(int type, int limit) {
        super(type);

        this.limit = limit;
    }

    public void writeTo(DataWriter out) throws IOException {
        super.writeTo(out);

        // sum up shallow sizes and counts per sequence
        HeapIndex<Accumulator> index = new DefaultHeapIndex<Accumulator>();
        LongIterator cursor = source.cursor();
        while (cursor.hasNext()) {
            long id = cursor.next();
            HeapItemDump item = lookup.loadObject(id);
            long sequence = item.getSequence();
            // Objects with sequence 0 belong to no group. Example: sizes 16 and 24 with sequence
            // 5, plus size 8 with sequence 0, give one entry with total 40 and count 2.
            if (sequence != 0L) {
                Accumulator a = index.get(sequence);
                if (a == null) {
                    a = new Accumulator();
                    index.put(sequence, a);
                }
                a.add(item.getShallowSize());
            }
        }

        // Layout: entry count, then for each entry the mapped sequence pointer, the long total and
        // the int count, then the limit.
        out.writeInt(index.size());
        ObjectCursor<Accumulator> entries = index.cursor();
        while (entries.hasNext()) {
            entries.next();
            out.writePointer(lookup.mapId(entries.key()));
            out.writeLong(entries.value().total);
            out.writeInt(entries.value().count);
        }

        out.writeInt(limit);
    }

    public void setSources(ReferenceSet source, AbstractHeapReader lookup) {
        this.source = source;
        this.lookup = lookup;
    }
}
