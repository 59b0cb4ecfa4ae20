/*
 * Measures hash collisions in java.util.HashMap instances from an id set. For each map it collects
 * the entries held by its table or elementData field, follows each entry's next field to measure
 * its chain, and computes what percentage of elements are not the first of their chain. Maps whose
 * element count reaches the minimum go into a ChainReport, which builds the result; if none
 * qualify, a message naming the minimum is returned. All traversal goes through reference
 * visitors, which return false once the field they are after has been handled.
 */
package com.zendeno.core.duplicates;

import com.zendeno.agent.collections.primitive.IntIterator;
import com.zendeno.agent.collections.primitive.IntList;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.api.progress.ProgressStep;
import com.zendeno.core.api.results.QueryResult;
import com.zendeno.core.api.results.TableResult;
import com.zendeno.core.heap.HeapDumpContext;
import com.zendeno.core.heap.IdCollection;
import com.zendeno.core.heap.ObjectInfo;
import com.zendeno.core.heap.objects.ObjectRecord;
import com.zendeno.core.heap.objects.ReferenceVisitor;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.NodeInfo;

import java.io.IOException;
import java.util.ArrayList;

public class HashMapChains
{
    private HeapDumpContext context;

    public HashMapChains(HeapDumpContext context)
    {
        this.context = context;
    }

    public QueryResult findHashMapChains(IdCollection previous, int minLength) throws IOException
    {
        // A minimum of 0 is treated as 1; chainPercent also drops maps with no elements.
        if(minLength == 0)
            minLength = 1;

        ChainReport report = new ChainReport(-1L, context, true);
        int count = previous.size();
        long i = 0;
        for(IntIterator it = previous.idIterator(); it.hasNext();)
        {
            context.reportProgress(ProgressStep.CREATING_DATA_SET, 100L * (++i) / count);
            int objectId = it.nextInt();
            ObjectInfo info = context.getObjectInfo(objectId);
            if(info.getClassInfo() == null) continue;
            if(!info.getClassInfo().getClassName().equals("java.util.HashMap")) continue;

            final IntList chainIds = new IntList();
            // Both field names are looked up on the map's class, and a name that is not among its
            // fields gives -1.
            final int tableIndex = indexOfField(info.getClassInfo(), "table");
            final int elementDataIndex = indexOfField(info.getClassInfo(), "elementData");

            context.visitReferences(objectId, new ReferenceVisitor()
            {
                @Override
                public boolean visitReference(final int tempObjectId, int fieldIndex, boolean originator) throws IOException
                {
                    if(fieldIndex == tableIndex || fieldIndex == elementDataIndex)
                    {
                        // The inner visitor records every reference the table array yields, and
                        // each one becomes the start of a chain.
                        context.visitReferences(tempObjectId, new ReferenceVisitor()
                        {
                            @Override
                            public boolean visitReference(int elementId, int fieldIndex, boolean originator) throws IOException
                            {
                                chainIds.add(elementId);
                                return true;
                            }
                        });
                        return false;
                    }
                    else
                        return true;
                }
            });

            // A result of -1 means the map had no next field, no elements, or too few elements,
            // and it is left out of the report.
            int percent = chainPercent(chainIds, minLength);
            if(percent > -1)
                report.addEntry(objectId, percent);
        }
        if(report.isEmpty())
            return new TableResult(CoreMessages.getString("heap.dump.set.empty.no.hashmaps.with.0.entries", minLength));
        else
            return report.createResult("enqueued", CoreMessages.getString("hash.maps.column"));
    }

    /**
     * Walks each chain by visiting the current entry: visitObject sets the position to -1, and a
     * visited next reference sets it to the next entry, so a chain ends when no next reference
     * arrives. A chain of len elements adds len to elementCount and len - 1 to colCount; for
     * example, chains of 3, 1 and 1 give 5 elements and 2 collisions, and 2 * 100 / 5 = 40.
     */
    private int chainPercent(IntList list, int minLength) throws IOException
    {
        // The next field index is taken from the first entry's class and used for every entry in
        // the list.
        final int nextIndex = nextFieldIndex(list);
        if(nextIndex == -1) return -1;

        int elementCount = 0;
        int colCount = 0;
        // A one-element array lets the anonymous visitor update the walk position, since captured
        // locals must be effectively final.
        final int[] current = new int[1];

        for(IntIterator it = list.intIterator(); it.hasNext();)
        {
            int len = 0;
            current[0] = it.nextInt();
            while(current[0] != -1)
            {
                context.visitReferences(current[0], new ReferenceVisitor()
                {
                    @Override
                    public boolean visitObject(ObjectRecord info) throws IOException
                    {
                        current[0] = -1;
                        return true;
                    }

                    @Override
                    public boolean visitReference(int objectId, int fieldIndex, boolean originator) throws IOException
                    {
                        if(fieldIndex == nextIndex)
                        {
                            current[0] = objectId;
                            return false;
                        }
                        else
                            return true;
                    }
                });
                ++len;
            }
            elementCount += len;
            colCount += len - 1;
        }

        if(elementCount < minLength || elementCount == 0) return -1;
        // Integer division truncates, so 1 collision among 3 elements gives 33.
        return colCount * 100 / elementCount;
    }

    /**
     * Returns -1 for an empty list or when the first entry has no record or class information.
     */
    private int nextFieldIndex(IntList list) throws IOException
    {
        if(!list.isEmpty())
        {
            ObjectRecord record = context.getObjectInfo(list.get(0));
            if(record != null && record.getClassInfo() != null)
                return indexOfField(record.getClassInfo(), "next");
        }
        return -1;
    }

    /**
     * Returns the position of the first field with that name in the class's field list, or -1 if
     * there is none.
     */
    private int indexOfField(NodeInfo info, String fieldName)
    {
        ArrayList fields = info.getFields();
        for(int i = 0; i < fields.size(); i++)
        {
            FieldDescriptor descriptor = (FieldDescriptor)fields.get(i);
            if(descriptor.getName().equals(fieldName))
                return i;
        }
        return -1;
    }
}
