package com.zendeno.core.request.params;

import com.zendeno.agent.io.DataCursor;
import com.zendeno.core.calltree.request.TrackingSet;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectPage;
import com.zendeno.core.index.HeapEntry;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.primitive.IntKeyedStore;
import com.zendeno.core.util.collections.primitive.IntObjectCursor;
import com.zendeno.core.util.collections.primitive.IntObjectMap;

import java.io.IOException;

/**
 * Builds and sends a summary of a page of heap objects. init supplies the object page and the heap
 * analysis, withContext optionally sets the tracking set, and write groups the page's entries by
 * reference count before serializing them. init has to run before write, which dereferences both
 * source and lookup. The type parameter lets withContext return the subclass type for chaining.
 */
public abstract class ObjectStatsMessage<T extends ObjectStatsMessage> extends Query
{

    private int depth;
    private TrackingSet context;
    private ObjectPage source;
    private HeapAnalysis lookup;

    public ObjectStatsMessage(int type, int depth)
    {
        super(type);
        this.depth = depth;
    }

    /**
     * Returns this through an unchecked cast to T, so TypedReferenceMessage callers can keep
     * chaining; an unset context reaches TrackingSet.writeSet as null.
     */
    public T withContext(TrackingSet context)
    {
        this.context = context;
        return (T) this;
    }

    @Override
    public void write(DataCursor out, int version) throws IOException
    {
        // group the entries by reference count, summing the sizes per group
        IntObjectMap<Accumulator> subgroups = new IntKeyedStore<>();

        IntIterator it = source.iterator();
        while (it.hasNext())
        {
            int id = it.next();
            HeapEntry refBuffer = lookup.readHeapItem(id);
            int refs = refBuffer.getReferenceCount();
            // Entries with no references are skipped and appear in no group.
            if (refs == 0)
            {
                continue;
            }

            // Groups are keyed by reference count: three entries with 2 refs and shallow sizes 16,
            // 24 and 8 end up in one Accumulator with count 3 and total 48.
            Accumulator level = subgroups.get(refs);
            if (level == null)
            {
                level = new Accumulator();
                subgroups.put(refs, level);
            }

            level.add(refBuffer.getShallowSize());
        }

        // The group count comes first, then for each group a heap entry, the summed shallow size
        // and the entry count; depth and context follow after all groups.
        out.writeInt(subgroups.size());

        IntObjectCursor<Accumulator> refCursor = subgroups.cursor();
        while (refCursor.hasNext())
        {
            refCursor.advance();
            // The group key is passed through getAddressOfId and readHeapItem to obtain the heap
            // entry written for that group.
            out.writeHeapEntry(lookup.readHeapItem(lookup.getAddressOfId(refCursor.key())));
            out.writeLong(refCursor.value().total);
            out.writeInt(refCursor.value().count);
        }

        out.writeInt(depth);
        TrackingSet.writeSet(context, out);
    }

    private static class Accumulator
    {

        /**
         * Sum of shallow sizes in the group, kept as a long so it can exceed the int range.
         */
        long total;
        int count;

        public void add(long shallowSize)
        {
            count++;
            total += shallowSize;
        }
    }

    public void init(ObjectPage source, HeapAnalysis lookup)
    {
        this.source = source;
        this.lookup = lookup;
    }

}
