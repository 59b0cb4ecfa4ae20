/*
 * Measures how unevenly each java.util.HashMap spreads its entries across its bucket array. Each
 * map's table (or elementData) array is visited to collect its slot referents as bucket heads.
 * chainRatio then walks each head's next chain. The share of entries that do not sit at a chain
 * head is binned into 10% ranges by PercentRangeGrouping. Maps with fewer entries than the given
 * minimum are left out.
 */
package com.zendeno.core.e.report;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.analysis.ObjectInfo;
import com.zendeno.core.dump.outgoing.RecordEntry;
import com.zendeno.core.analysis.record.RecordVisitor;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.model.progress.ProgressPhase;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.primitive.ArrayIntSequence;

import java.io.IOException;
import java.util.ArrayList;

public class HashMapDistributionInspection
{
    HeapAnalysis heap;

    public HashMapDistributionInspection(HeapAnalysis heap)
    {
        this.heap = heap;
    }

    public ProfilingData inspect(HeapObjectSet objectSet, int nrOfEntries) throws IOException
    {
        // A minimum of 0 is raised to 1, so maps with no entries never get a bucket and the
        // message reads "at least 1 entry".
        if (nrOfEntries == 0)
            nrOfEntries = 1;
        
        PercentRangeGrouping dataSet = new PercentRangeGrouping(-1, heap, true);
        int nr = objectSet.getCount();
        long pos = 0;
        for (IntIterator it = objectSet.iterateObjects(); it.hasNext(); )
        {
            heap.reportProgress(ProgressPhase.CREATING_DATA_SET, 100 * ++pos / nr);
            int index = it.next(); 
            ObjectInfo entry = heap.getEntryAt(index);
            if (entry.getObject() == null)
                continue;

            if (entry.getObject().getClassName().equals("java.util.HashMap"))
            {
                final ArrayIntSequence chain = new ArrayIntSequence();
                // Field indices are positions in the class's getAllFields list. visitRef's
                // reference argument is compared against them to recognise which field a reference
                // comes from.
                final int tableIndex = fieldIndex(entry.getObject(), "table");
                final int elementDataIndex = fieldIndex(entry.getObject(), "elementData");
                heap.visitRecord(index, new RecordVisitor()
                {
                    @Override
                    public boolean visitRef(int referent, int reference, boolean referentArrayElement) throws IOException
                    {
                        if (reference == tableIndex || reference == elementDataIndex)
                        {
                            // Every reference out of the table array is taken as a bucket head, in
                            // visit order.
                            heap.visitRecord(referent, new RecordVisitor()
                            {
                                @Override
                                public boolean visitRef(int referent, int reference, boolean referentArrayElement)
                                {
                                    chain.add(referent);
                                    return true;
                                }
                            });
                            return false;
                        }
                        return true;
                    }

                });

                // Example: chains of lengths 1, 3 and 2 give total 6 and enqueued 0 + 2 + 1 = 3,
                // so 50%, which falls in the "50 - 59" range.
                int perc = chainRatio(chain, nrOfEntries);
                if (perc > -1)
                    dataSet.addEntry(index, perc);
            }
        }
        
        if (dataSet.isEmpty())
        {
            return new HeapDumpSetCollection("There are no HashMaps with at least " + nrOfEntries + (nrOfEntries == 1 ? " entry" : " entries") + " in this set.");
        }
        else
        {
            return dataSet.toResult("enqueued", "Hash Maps");
        }
    }

    /**
     * Returns the percentage of entries beyond the first in their chain. It returns -1 when the
     * map has fewer than nrOfEntries entries, no entries at all, or no next field can be found.
     */
    private int chainRatio(ArrayIntSequence chain, int nrOfEntries) throws IOException
    {
        // The next field index is taken from the first head's class and used for every node in all
        // chains.
        final int nextField = nextFieldIndex(chain);
        if (nextField == -1)
            return -1;
        
        int total = 0;
        int enqueued = 0;
        // A one-element array lets the anonymous visitor move the walk forward, since a local
        // variable it captures cannot be reassigned.
        final int[] current = new int[1];
        for (IntIterator it = chain.iterator(); it.hasNext(); )
        {
            current[0] = it.next();
            int len = 0;
            while (current[0] != -1)
            {
                // visitEntry sets current to -1 and visitRef sets it to the next node. Whatever
                // value is left after the visit decides whether the walk goes on, and len counts
                // each node visited, the head included.
                heap.visitRecord(current[0], new RecordVisitor()
                {
                    @Override
                    public boolean visitRef(int referent, int reference, boolean referentArrayElement) throws IOException
                    {
                        if (reference == nextField)
                        {
                            current[0] = referent;
                            return false;
                        }
                        return true;
                    }

                    @Override
                    public boolean visitEntry(RecordEntry entry) throws IOException
                    {
                        current[0] = -1;
                        return true;
                    }
                });

                len++;
            }

            total += len;
            enqueued += len - 1;
        }

        if (total < nrOfEntries || total == 0)
            return -1;

        return enqueued * 100 / total;
    }

    private int nextFieldIndex(ArrayIntSequence chain) throws IOException
    {
        if (chain.size() > 0)
        {
            RecordEntry entry = heap.getEntryAt(chain.get(0));
            if (entry != null)
            {
                if (entry.getObject() != null)
                    return fieldIndex(entry.getObject(), "next");
            }
        }
        return -1;
    }

    /**
     * Returns the position of the first field named name in getAllFields, or -1 when no field has
     * that name.
     */
    private int fieldIndex(ClassData data, String name)
    {
        ArrayList<FieldDescriptor> fields = data.getAllFields();
        for (int i = 0; i < fields.size(); i++)
            if (fields.get(i).getName().equals(name))
                return i;

        return -1;
    }
}
