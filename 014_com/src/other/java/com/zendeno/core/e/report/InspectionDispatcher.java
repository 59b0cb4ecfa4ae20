/*
 * Runs the heap inspection chosen by the parameters' grouping on the object set with the given id.
 * The parameters are cast to the subclass that grouping carries. Most groupings go to a dedicated
 * report class. Zero-length arrays, sparse arrays and duplicate primitive wrappers are handled
 * here in a single pass over the set, with progress reported per object. Running out of memory
 * during any inspection is caught and turned into a result built with true instead of an
 * exception.
 */
package com.zendeno.core.e.report;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.analysis.ObjectInfo;
import com.zendeno.core.analysis.ValueVisitor;
import com.zendeno.core.dump.outgoing.RecordEntry;
import com.zendeno.core.calltree.ArrayElement;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.TypeKind;
import com.zendeno.core.model.progress.ProgressPhase;
import com.zendeno.core.messages.parameters.BaseInspectionParameters;
import com.zendeno.core.messages.parameters.FileGroupingParameters;
import com.zendeno.core.messages.parameters.FilterParameters;
import com.zendeno.core.messages.parameters.HeapDumpReferenceParameters;
import com.zendeno.core.messages.parameters.HeapDumpRemoveWeakRefParameters;
import com.zendeno.core.messages.parameters.HeapDumpStackReferenceParameters;
import com.zendeno.core.messages.parameters.HeapDumpWeakRefParameters;
import com.zendeno.core.messages.parameters.IntParameters;
import com.zendeno.core.messages.parameters.ObjectIndexParameters;
import com.zendeno.core.messages.parameters.PrimitiveWrapperParameters;
import com.zendeno.core.messages.parameters.StringParameters;
import com.zendeno.core.messages.parameters.ThreadStackReferenceParameters;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.util.collections2.IntIterator;

import java.io.IOException;

public class InspectionDispatcher
{
    private HeapAnalysis heap;

    public InspectionDispatcher(HeapAnalysis heap)
    {
        this.heap = heap;
    }

    public ProfilingData inspect(BaseInspectionParameters params) throws IOException
    {
        try
        {
            HeapObjectSet objectSet = heap.getObjectSet(params.getId());

            // Each case casts params to the type its inspection expects. A params object whose
            // grouping does not match its class fails with a ClassCastException.
            switch (params.getGrouping())
            {
                case SELF_REFERENCING_OBJECTS:
                    return new ReferenceReports(heap).selfReferencedReport(objectSet);

                case RETAINED_BY_INNER_CLASS:
                    return new ReferenceReports(heap).innerClassRetainedReport(objectSet);

                case MANY_INCOMING_REFERENCES:
                    return new ReferenceReports(heap).highlyReferencedReport(objectSet);

                case DUPLICATE_PRIMITIVE_WRAPPERS:
                    return duplicateWrappers(objectSet, ((PrimitiveWrapperParameters)params).getWrappers());

                case SPARSE_ARRAYS:
                    return sparseArrays(objectSet, ((IntParameters)params).getLimit());

                case ZERO_LENGTH_ARRAYS:
                    return zeroLengthInstances(objectSet, ((FilterParameters)params).getFilter());

                case HASH_MAP_DISTRIBUTION:
                    return new HashMapDistributionInspection(heap).inspect(objectSet, ((IntParameters)params).getLimit());

                case CUSTOM_GROUPING:
                    return new ScriptGrouper(heap).groupByScript(objectSet, (FileGroupingParameters)params);

                case WEAKLY_REFERENCED: 
                    return new RetainedSetInspector(heap).inspect(objectSet, (HeapDumpWeakRefParameters)params);

                case REMOVE_WEAKLY_REFERENCED:
                    return new RetainedSetInspector(heap).inspectByName(objectSet, (HeapDumpRemoveWeakRefParameters)params);

                case STACK_REFERENCED:
                    return new StackReferenceQuery(heap).query(objectSet, (HeapDumpStackReferenceParameters)params);

                case REMOVE_STACK_REFERENCED:
                    return new StackReferenceQuery(heap).queryByRoot(objectSet, (ThreadStackReferenceParameters)params);

                case THREAD_LOCAL:
                    return new ThreadLocalQuery(heap).queryThreadLocals(objectSet, (HeapDumpReferenceParameters)params);

                case DUPLICATE_ARRAYS:
                    return new DuplicateArrayFinder(heap).findDuplicateArrays(objectSet, (ObjectIndexParameters)params);

                case DUPLICATE_STRINGS:
                    return new DuplicateStringsInspection(heap).inspect(objectSet, ((IntParameters)params).getLimit());

                case NULL_FIELDS:
                    return new NullFieldReport(heap).report(objectSet);

                case DUPLICATE_CLASSES:
                    return new DuplicateClassFinder(heap).findDuplicateClasses(objectSet);

                case CLASS_LOADER_GROUPING:
                    return new DuplicateClassFinder(heap).groupByClassLoader(objectSet);

                case DERIVED_INSTANCES:
                    return new DuplicateClassFinder(heap).findDerivedInstances(objectSet, ((StringParameters)params).getPattern());

                default:
                    System.out.println("inspection " + params.getGrouping() + " not implemented yet.");
                    return new HeapDumpSetCollection("inspection " + params.getGrouping() + " not implemented yet.");
            }
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
            return new HeapDumpSetCollection(true);
        }
    }

    /**
     * Collects arrays of the filter kind whose length is 0.
     */
    private ProfilingData zeroLengthInstances(HeapObjectSet objectSet, HeapObjectType filter) throws IOException
    {
        HeapObjectSet result = heap.newObjectSet(false);
        int nr = objectSet.getCount();
        long pos = 0;
        for (IntIterator it = objectSet.iterateObjects(); it.hasNext(); )
        {
            // pos is a long, so 100 × pos is computed in long arithmetic and cannot overflow int
            // for large sets.
            heap.reportProgress(ProgressPhase.CREATING_DATA_SET, 100 * ++pos / nr);
            int index = it.next(); 
            ObjectInfo entry = heap.getEntryAt(index);
            
            // The shallow-size check runs first and cheaply narrows the candidates, so the tree
            // item is only built for arrays of at most 64 bytes.
            if (entry.getKind() == filter && entry.getShallowSize() <= 64)
                if (((ArrayElement)heap.getTreeItem(index, null)).getLength() == 0)
                    result.addEntry(entry, index);
        }

        if (result.size() == 0)
        {
            return new HeapDumpSetCollection("There are no zero-length " + filter.getLabel() + " in this set.");
        }
        else
        {
            return new HeapDumpSetData(result);
        }
    }

    /**
     * Bins object arrays of at least minimumSize shallow bytes by their percentage of zero slots.
     * 29 is passed as the threshold to PercentRangeGrouping.
     */
    private ProfilingData sparseArrays(HeapObjectSet objectSet, int minimumSize) throws IOException
    {
        PercentRangeGrouping dataSet = new PercentRangeGrouping(29, heap, true);
        // Despite its name, this counts the non-zero slots of the current array. It is a
        // one-element array so the visitor can update it, and it is reset for each array.
        final int[] nulls = new int[1];
        int nr = objectSet.getCount();
        long pos = 0;
        for (IntIterator it = objectSet.iterateObjects(); it.hasNext(); )
        {
            heap.reportProgress(ProgressPhase.CREATING_DATA_SET, 100 * ++pos / nr);
            int index = it.next(); 
            RecordEntry entry = heap.getEntryAt(index);
            if (entry.getKind() == HeapObjectType.OBJECT_ARRAY && entry.getShallowSize() >= minimumSize)
            {
                nulls[0] = 0;
                int len = ((ArrayElement)heap.getTreeItem(index, new ValueVisitor()
                {
                    @Override
                    public void visitSized(BaseTreeModel referent, long value, boolean small, int reference) throws IOException
                    {
                        if (value != 0)
                            nulls[0]++;
                    }

                    @Override
                    public boolean acceptsKind(HeapObjectType kind)
                    {
                        return true;
                    }

                    @Override
                    public void visitIndexed(BaseTreeModel referent, int reference) throws IOException
                    {
                    }
                })).getLength();
                
                // Example: 10 slots with 3 non-zero values give (10 − 3) × 100 / 10 = 70, which
                // goes in the "70 - 79" bin. Empty arrays are skipped to avoid dividing by zero.
                if (len > 0)
                    dataSet.addEntry(entry, index, (len - nulls[0]) * 100 / len);
            }
        }

        if (dataSet.isEmpty())
        {
            return new HeapDumpSetCollection("No arrays with more than 30% null entries in this set.");
        }
        else
        {
            return dataSet.toResult("null entries", "Sparse Arrays");
        }
    }

    /**
     * Groups instances of the chosen java.lang wrapper class by their first value, so wrappers
     * holding equal values land under the same key. Null values are skipped.
     */
    private ProfilingData duplicateWrappers(HeapObjectSet objectSet, TypeKind wrappers) throws IOException
    {
        // The wrapped value is read from instance data, so without primitive data there is nothing
        // to compare.
        if (!heap.isShowInstances())
            return new HeapDumpSetCollection("Primitive data is not available for this heap dump.");

        String className = "java.lang." + wrappers.getSimpleName();
        KeyedDataSet<Object> dataSet = new KeyedDataSet<Object>(heap, 2);
        int nr = objectSet.getCount();
        long pos = 0;
        for (IntIterator it = objectSet.iterateObjects(); it.hasNext(); )
        {
            heap.reportProgress(ProgressPhase.CREATING_DATA_SET, 100 * ++pos / nr);
            int index = it.next(); 
            RecordEntry entry = heap.getEntryAt(index);

            if (entry.getObject() == null || entry.getKind() != HeapObjectType.INSTANCE)
                continue;

            if (entry.getObject().getClassName().equals(className))
            {
                BaseTreeModel item = heap.getTreeItem(index, null);
                // The first value of the wrapper's tree item is used as the grouping key.
                Object key = item.getValues().get(0);
                if (key != null)
                    dataSet.addEntry(entry, index, key);
            }
        }

        if (dataSet.isBelowThreshold())
        {
            return new HeapDumpSetCollection("There are no duplicate " + wrappers.getLabel() + " wrappers in this set.");
        }
        else
        {
            return dataSet.toTopResult("", "Wrapper Values");
        }
    }
}
