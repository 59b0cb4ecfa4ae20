/*
 * Runs one inspection against a numbered data set of the analysed heap and returns either a result
 * set or an error result. inspect picks the data set and switches on the inspection kind. It
 * either hands the work to a helper class built on the same heap, or runs one of three local scans
 * over the group: near-empty arrays of a given type, object arrays rated by their share of null
 * slots, and primitive wrapper instances keyed by value. Each scan walks the group with the same
 * percentage progress update and turns an empty outcome into a localized error message.
 */
package com.zendeno.core.duplicate;

import it.unimi.dsi.fastutil.ints.IntIterator;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.HeapEntry;
import com.zendeno.core.engine.ObjectVisitor;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.heap2.ArrayElement;
import com.zendeno.core.heap2.HeapItem;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.heap2.PrimitiveType;
import com.zendeno.core.model.comm.messages.inspection.ClassLoaderInspection;
import com.zendeno.core.b.f.messages.inspection.ClassSetHeapInspection;
import com.zendeno.core.b.f.messages.inspection.ClassSetInspection;
import com.zendeno.core.b.f.messages.inspection.DepthReferenceInspection;
import com.zendeno.core.model.comm.messages.inspection.DerivedInstancesInspection;
import com.zendeno.core.model.comm.messages.inspection.Inspection;
import com.zendeno.core.b.f.messages.inspection.ObjectReferenceInspection;
import com.zendeno.core.model.comm.messages.inspection.ScriptGroupInspection;
import com.zendeno.core.model.comm.messages.inspection.StringScriptInspection;
import com.zendeno.core.model.comm.messages.inspection.ThreadLocalInspection;
import com.zendeno.core.model.comm.messages.inspection.ThresholdInspection;
import com.zendeno.core.b.f.messages.inspection.WeakRefHeapInspection;
import com.zendeno.core.b.f.messages.inspection.WeakRefRemovalInspection;
import com.zendeno.core.b.f.messages.inspection.WrapperInspection;
import com.zendeno.core.data.ErrorResult;
import com.zendeno.core.data.HeapDumpSetData;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.events.ProgressState;

import java.io.IOException;

public class InspectionDispatcher {
    /**
     * The heap shared with every helper the dispatcher creates.
     */
    private AbstractHeapAnalysis heap;

    public InspectionDispatcher(AbstractHeapAnalysis heap) {
        this.heap = heap;
    }

    public ProfilingData inspect(Inspection inspection) throws IOException {
        try {
            // The set number carried by the inspection selects which data set of the heap is
            // inspected.
            DataPool group = heap.getDataSetAtIndex(inspection.getSetNumber());
            // Several cases downcast the inspection to the subtype that carries their parameter,
            // so an inspection whose class does not fit its kind fails here with
            // ClassCastException.
            switch (inspection.getKind()) {
                case SELF_REFERENCING_OBJECTS:
                    return new ReferenceInspections(heap).findSelfReferencing(group);
                case RETAINED_BY_INNER_CLASS:
                    return new ReferenceInspections(heap).findInnerClassRetained(group);
                case MANY_INCOMING_REFERENCES:
                    return new ReferenceInspections(heap).findHighlyReferenced(group);
                case DUPLICATE_PRIMITIVE_WRAPPERS:
                    return collectDuplicateWrappers(group, ((WrapperInspection) inspection).getWrapper());
                case SPARSE_ARRAYS:
                    return collectSparseArrays(group, ((ThresholdInspection) inspection).getThreshold());
                case ZERO_LENGTH_ARRAYS:
                    return collectSmallArrays(group, ((ObjectReferenceInspection) inspection).getReference());
                case HASH_MAP_DISTRIBUTION:
                    return new HashMapCollisionFinder(heap).findCollidingHashMaps(group, ((ThresholdInspection) inspection).getThreshold());
                case CUSTOM_GROUPING_LIVE:
                    return new HeapStringScriptGroups(heap).groupByStringScript(group, (StringScriptInspection)inspection);
                case CUSTOM_GROUPING_DUMP:
                    return new ScriptGroupBuilder(heap).groupByScript(group, (ScriptGroupInspection)inspection);
                case WEAKLY_REFERENCED:
                    return new RetainedObjectsQuery(heap).queryRetained(group, (WeakRefHeapInspection)inspection);
                case REMOVE_WEAKLY_REFERENCED:
                    return new RetainedObjectsQuery(heap).queryMatching(group, (WeakRefRemovalInspection) inspection);
                case STACK_REFERENCED:
                    return new StackReferencedInspection(heap).findStackReferenced(group, (ClassSetHeapInspection) inspection);
                // Same method name as the case above, but this is the ClassSetInspection overload,
                // which keeps objects still reachable once the chosen stack roots are excluded.
                case REMOVE_STACK_REFERENCED:
                    return new StackReferencedInspection(heap).findStackReferenced(group, (ClassSetInspection) inspection);
                case THREAD_LOCAL:
                    return new ThreadLocalFinder(heap).findThreadLocal(group, (ThreadLocalInspection) inspection);
                case DUPLICATE_ARRAYS:
                    return new DuplicateArrayFinder(heap).findDuplicateArrays(group, (DepthReferenceInspection) inspection);
                case DUPLICATE_STRINGS:
                    return new DuplicateStringFinder(heap).findDuplicateStrings(group, ((ThresholdInspection) inspection).getThreshold());
                case NULL_FIELDS:
                    return new NullFieldsInspection(heap).findNullFields(group);
                case DUPLICATE_CLASSES:
                    return new HeapGroupBuilder(heap).groupByClass(group);
                case GROUP_INSTANCES_BY_LOADER:
                    return new HeapGroupBuilder(heap).groupByLoader(group);
                case GROUP_CLASSES_BY_LOADER:
                    return new HeapGroupBuilder(heap).groupByReference(group, ((ClassLoaderInspection)inspection).getClassesType());
                case DERIVED_INSTANCES:
                    return new HeapGroupBuilder(heap).filterBySearch(group, ((DerivedInstancesInspection)inspection).getClassName());
            }
            // Reached only for kinds with no case above; the message goes both to standard output
            // and back to the caller.
            System.out.println("inspection " + inspection.getKind() + " not implemented yet."); //$NON-NLS-1$ //$NON-NLS-2$
            return new ErrorResult("inspection " + inspection.getKind() + " not implemented yet."); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return new ErrorResult(true);
        }
    }

    /**
     * Selects arrays of the requested type whose record size is at most 64 and whose decoded array
     * is null or has length 0. The size test limits decoding to small records.
     */
    private ProfilingData collectSmallArrays(DataPool group, HeapItemType type) throws IOException {
        DataPool result = heap.createTempDataSet(false);
        int total = group.objectCount();
        long progress = 0;
        IntIterator it = group.objectIterator();
        while (it.hasNext()) {
            heap.updateProgress(ProgressState.CREATING_DATA_SET, (++progress) * 100 / total);
            int index = it.nextInt();
            HeapEntry entry = heap.getRecord(index);
            if (entry.getType() == type && entry.getSize() <= 64) {
                // No visitor is passed here; a null result is counted the same as a zero-length
                // array.
                ArrayElement array = (ArrayElement) heap.readHeapItem(entry, null);
                if (array == null || array.getLengthAlt() == 0) {
                    result.addInfo(entry, index);
                }
            }
        }
        if (result.objectCount() == 0) {
            // The message names the array type through its type name.
            return new ErrorResult(CoreMessages.getString("heap.dump.set.empty.no.zero.length.0", type.getTypeName()));
        }
        return new HeapDumpSetData(result);
    }

    /**
     * Rates each object array whose record size reaches threshold by the percentage of its slots
     * that are null, and hands that rating to the finder.
     */
    private ProfilingData collectSparseArrays(DataPool group, int threshold) throws IOException {
        SparseArrayFinder finder = new SparseArrayFinder(29L, heap, true);
        // One-element array so the anonymous visitor can update the count for the array currently
        // being read.
        final int[] nullCount = new int[1];
        int total = group.objectCount();
        long progress = 0;
        IntIterator it = group.objectIterator();
        while (it.hasNext()) {
            heap.updateProgress(ProgressState.CREATING_DATA_SET, (++progress) * 100 / total);
            int index = it.nextInt();
            final HeapRecord entry = heap.getRecord(index);
            if (entry.getType() == HeapItemType.OBJECT_ARRAY && entry.getSize() >= threshold) {
                // Reset before each array because the same counter is shared across the whole
                // loop.
                nullCount[0] = 0;
                ArrayElement array = (ArrayElement) heap.readHeapItem(entry, new ObjectVisitor() {
                    @Override
                    public void writeValue(HeapItem array, long value, boolean primitive, int index) throws IOException {
                        // Counts slots with a non-zero value, so the counter holds the non-null
                        // entries; length minus it gives the null entries.
                        if (value != 0) {
                            nullCount[0]++;
                        }
                    }

                    @Override
                    public boolean accepts(HeapItemType type) {
                        return true;
                    }

                    @Override
                    public void writeCount(HeapItem item, int length) throws IOException {
                    }
                });
                if (array != null) {
                    int length = array.getLengthAlt();
                    // Zero-length arrays are skipped, which also keeps the division below from
                    // dividing by zero.
                    if (length > 0) {
                        // Example: 10 slots with 3 non-zero values give (10 - 3) * 100 / 10 = 70.
                        // The long literal keeps the multiplication in long.
                        finder.add(entry, index, (length - nullCount[0]) * 100L / length);
                    }
                }
            }
        }
        if (finder.isEmpty()) {
            return new ErrorResult(CoreMessages.getString("heap.dump.set.empty.no.arrays.with.null.entries"));
        }
        return finder.build("null entries", CoreMessages.getString("sparse.arrays.column"));
    }

    private ProfilingData collectDuplicateWrappers(DataPool group, PrimitiveType type) throws IOException {
        // Wrapper values can only be read when the heap has primitive data, so without it the
        // inspection stops with an explanatory error.
        boolean retainedSizes = heap.hasPrimitiveData();
        if (!retainedSizes) {
            return new ErrorResult(CoreMessages.getString("heap.dump.set.empty.primitive.data.not.available"));
        }
        // Builds the qualified wrapper class name that each instance's class name is matched
        // against; for example, a display name of Integer gives java.lang.Integer.
        String className = "java.lang." + type.getDisplayName(); //$NON-NLS-1$
        KeyedCollector duplicates = new KeyedCollector(heap, 2);
        int total = group.objectCount();
        long progress = 0;
        // One reader, obtained before the loop, is passed to every getValues call.
        AbstractBuffer input = heap.getHeapReader();
        IntIterator it = group.objectIterator();
        while (it.hasNext()) {
            heap.updateProgress(ProgressState.CREATING_DATA_SET, (++progress) * 100 / total);
            int index = it.nextInt();
            HeapRecord entry = heap.getRecord(index);
            // The class descriptor null check comes first, so the name comparison cannot
            // dereference null.
            if (entry.getClassDesc() != null && entry.getType() == HeapItemType.INSTANCE && entry.getClassDesc().getClassName().equals(className)) {
                HeapItem item = heap.readHeapItemByEntry(entry);
                if (item != null) {
                    // The first value of the wrapper instance is the key; instances whose value
                    // reads as null are left out.
                    Object value = item.getValues(input).getFirst();
                    if (value != null) {
                        duplicates.add(entry, index, value);
                    }
                }
            }
        }
        if (duplicates.isEmpty()) {
            // The message names the wrapper through the type's Java name.
            return new ErrorResult(CoreMessages.getString("heap.dump.set.empty.no.duplicate.0.wrappers", type.getJavaName()));
        }
        return duplicates.build("", CoreMessages.getString("wrapper.values.column"));
    }

}
