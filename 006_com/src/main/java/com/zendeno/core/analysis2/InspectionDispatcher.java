/*
 * Resolves the object set named by a request's message id and hands it to the analyzer for the
 * request's grouping kind. It also runs three simpler scans itself: zero-length arrays, sparse
 * object arrays and duplicate primitive wrappers. Each scan walks the set's header iterator,
 * reports progress, and returns either a collection holding only a message or a result built from
 * the matches. Requests are cast to the subtype each grouping kind expects, so a request of the
 * wrong class fails with ClassCastException.
 */
package com.zendeno.core.analysis2;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.comm.c.request.grouping.AllocationKindRequest;
import com.zendeno.core.comm.c.request.grouping.NameRequest;
import com.zendeno.core.comm.c.request.grouping.CustomGroupingRequest;
import com.zendeno.core.comm.c.request.grouping.IndexedKindRequest;
import com.zendeno.core.comm.c.request.grouping.GroupingRequest;
import com.zendeno.core.comm.c.request.grouping.IndexRequest;
import com.zendeno.core.comm.c.request.grouping.PrimitiveWrappersRequest;
import com.zendeno.core.comm.c.request.grouping.WeaklyReferencedRequest;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.HeapDumpSetCollection;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.PrimitiveType;
import com.zendeno.core.util.collections2.LongIterator;

import java.io.IOException;

public class InspectionDispatcher {

    private HeapAnalysis heap;

    public InspectionDispatcher(HeapAnalysis heap) {
        this.heap = heap;
    }

    /**
     * Each case returns directly; a grouping without a case falls out of the switch to the
     * not-implemented reply.
     */
    public ProfilingData inspect(GroupingRequest request) throws IOException {
        try {
            ObjectSet set = heap.getView(request.getMessageId());
            switch (request.getGrouping()) {
                case CLASS_LOADER_GROUPING:
                    return new ObjectSetQueries(heap).groupByClassLoader(set);
                case DUPLICATE_CLASSES:
                    return new ObjectSetQueries(heap).findDuplicateClasses(set);
                case DERIVED_INSTANCES:
                    return new ObjectSetQueries(heap).findDerivedInstances(set, ((NameRequest) request).getName());
                case CUSTOM_GROUPING:
                    return new CustomGroupBuilder(heap)
                            .buildCustomGroup(set, (CustomGroupingRequest) request);
                case DUPLICATE_PRIMITIVE_WRAPPERS:
                    return findDuplicateWrappers(set, ((PrimitiveWrappersRequest) request).getWrapper());
                case DUPLICATE_STRINGS:
                    return new DuplicateStringsInspection(heap).findDuplicateStrings(set,
                                                                                     ((IndexRequest) request).getIndex());
                case DUPLICATE_ARRAYS:
                    return new DuplicateArrayFinder(heap).findDuplicateArrays(set, (IndexedKindRequest) request);
                case SELF_REFERENCING_OBJECTS:
                    return new ReferenceAnalyzer(heap).findSelfReferences(set);
                case WEAKLY_REFERENCED:
                    return new ReferencedByAnalyzer(heap).referencedBy(set, ((WeaklyReferencedRequest) request).getReference());
                case NULL_FIELDS:
                    return new NullFieldAnalyzer(heap).analyze(set);
                case ZERO_LENGTH_ARRAYS:
                    return findZeroLengthObjects(set, ((AllocationKindRequest) request).getKind());
                case SPARSE_ARRAYS:
                    return findSparseArrays(set, ((IndexRequest) request).getIndex());
                case HASH_MAP_DISTRIBUTION:
                    return new HashMapInspection(heap).analyzeHashMaps(set, ((IndexRequest) request).getIndex());
                case MANY_INCOMING_REFERENCES:
                    return new ReferenceAnalyzer(heap).countIncomingReferences(set);
                case RETAINED_BY_INNER_CLASS:
                    return new ReferenceAnalyzer(heap).findInnerClassRetention(set);
            }
            System.out.println("inspection " + request.getGrouping() + " not implemented yet.");
            return new HeapDumpSetCollection("inspection " + request.getGrouping() + " not implemented yet.");
        } catch (OutOfMemoryError x) {
            x.printStackTrace();
            HeapDumpSetCollection result = new HeapDumpSetCollection();
            result.setOutOfMemory(true);
            return result;
        }
    }

    /**
     * Collects items of the requested kind whose array length is 0. Only items with a shallow size
     * of at most 64 are loaded and checked; larger ones are never read.
     */
    private ProfilingData findZeroLengthObjects(ObjectSet set, HeapItemType kind) throws IOException {
        ObjectSet view = heap.addView(false);
        int sz = set.getSize();
        long count = 0;
        LongIterator header = set.getHeader();
        while (header.hasNext()) {
            // Progress is ++count * 100 / sz, with a long count to avoid int overflow on large
            // sets.
            heap.notifyProgressLong(ProgressState.CREATING_DATA_SET, ++count * 100 / sz);
            int ref = (int) header.next();
            HeapObjectInfo item = heap.getHeapItem(ref);
            if (item.getKind() == kind && item.getShallowSize() <= 64) {
                ArrayElement objArray = (ArrayElement) heap.getItem(ref, (ObjectSink) null);
                if (objArray.getLength() == 0) {
                    view.add(item, ref);
                }
            }
        }

        if (view.getArrayCount() == 0) {
            return new HeapDumpSetCollection("There are no zero-length " + kind.getTypeName() + " in this set.");
        }

        return new HeapDumpSetData(view);
    }

    /**
     * Here collisionThreshold is a minimum shallow size, not a percentage: smaller arrays are
     * skipped. NullCountVisitor counts into nullPointers while the array loads, and (length -
     * counted) * 100 / length is the value added; 10 slots with 7 counted give 30.
     */
    private ProfilingData findSparseArrays(ObjectSet set, int collisionThreshold) throws IOException {
        PercentGrouping t = new PercentGrouping(29L, heap, true);
        int[] nullPointers = new int[1];

        int sz = set.getSize();
        long count = 0;
        LongIterator header = set.getHeader();
        while (header.hasNext()) {
            heap.notifyProgressLong(ProgressState.CREATING_DATA_SET, ++count * 100 / sz);
            int ref = (int) header.next();
            ObjectRecord item = heap.getHeapItem(ref);
            if (item.getKind() == HeapItemType.OBJECT_ARRAY && item.getShallowSize() >= collisionThreshold) {
                // The same holder is reused for every array, so it is reset before each load.
                nullPointers[0] = 0;
                ArrayElement array = (ArrayElement) heap.getItem(ref, new NullCountVisitor(this,
                                                                                           nullPointers));
                int totalCount = array.getLength();
                // Empty arrays are skipped, since the percentage would divide by zero.
                if (totalCount > 0) {
                    t.addValue(item, ref, (totalCount - nullPointers[0]) * 100 / totalCount);
                }
            }
        }

        if (t.isEmpty()) {
            return new HeapDumpSetCollection("No arrays with more than 30% null entries in this set.");
        }

        return t.toReport("null entries", "Sparse Arrays");
    }

    private ProfilingData findDuplicateWrappers(ObjectSet set, PrimitiveType wrapper) throws IOException {
        // Eager primitive data is required because the wrapped value is read from the instance's
        // first field.
        if (!heap.isEager()) { return new HeapDumpSetCollection("Primitive data is not available for this heap dump."); }

        // The class name is java.lang. followed by the wrapper's display name, and only an exact
        // match is taken.
        String fqn = "java.lang." + wrapper.getDisplayName();
        ResultTable t = new ResultTable(heap, 2);
        int sz = set.getSize();
        long count = 0;
        LongIterator header = set.getHeader();
        while (header.hasNext()) {
            heap.notifyProgressLong(ProgressState.CREATING_DATA_SET, ++count * 100 / sz);
            int ref = (int) header.next();
            ObjectRecord item = heap.getHeapItem(ref);
            if (item.getClassInfo() != null && item.getKind() == HeapItemType.INSTANCE_OF_CLASS
                && item.getClassInfo().getClassName().equals(fqn)) {
                HeapItemDump dump = heap.getItem(ref, (ObjectSink) null);
                // Index 0 of the references is treated as the wrapped value; null values are not
                // added to the table.
                Object value = dump.getReferences().get(0);
                if (value != null) {
                    t.add(item, ref, value);
                }
            }
        }

        if (t.hasNoEntries()) { return new HeapDumpSetCollection("There are no duplicate " + wrapper.getPrimitiveName()
                                                   + " wrappers in this set."); }

        return t.toPrefixedReport("", "Wrapper Values");
    }

}
