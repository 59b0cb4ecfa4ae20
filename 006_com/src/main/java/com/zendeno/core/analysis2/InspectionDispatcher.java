package com.zendeno.core.analysis2;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.comm.command.request.grouping.ArrayKindRequest;
import com.zendeno.core.comm.command.request.grouping.ClassNameRequest;
import com.zendeno.core.comm.c.request.grouping.CustomGroupingRequest;
import com.zendeno.core.comm.command.request.grouping.DuplicateArraysRequest;
import com.zendeno.core.comm.c.request.grouping.GroupingRequest;
import com.zendeno.core.comm.command.request.grouping.IntParameterRequest;
import com.zendeno.core.comm.command.request.grouping.PrimitiveWrapperRequest;
import com.zendeno.core.comm.command.request.grouping.ReferenceTypeRequest;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.response.ObjectSetResult;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.ReportResult;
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
     * Sends each grouping to its analysis over the requested view. Each request is cast to the
     * subtype its grouping kind carries.
     */
    public ProfilingData inspect(GroupingRequest request) throws IOException {
        try {
            ObjectSet set = heap.getView(request.getMessageId());
            switch (request.getGrouping()) {
                case CLASS_LOADER_GROUPING:
                    return new ClassInspection(heap).groupByClassLoader(set);
                case DUPLICATE_CLASSES:
                    return new ClassInspection(heap).findDuplicateClasses(set);
                case DERIVED_INSTANCES:
                    return new ClassInspection(heap).findDerivedInstances(set, ((ClassNameRequest) request).getName());
                case CUSTOM_GROUPING:
                    return new CustomGroupingInspection(heap)
                            .analyze(set, (CustomGroupingRequest) request);
                case DUPLICATE_PRIMITIVE_WRAPPERS:
                    return findDuplicateWrappers(set, ((PrimitiveWrapperRequest) request).getWrapper());
                case DUPLICATE_STRINGS:
                    return new DuplicateStringsInspection(heap).findDuplicateStrings(set,
                                                                                     ((IntParameterRequest) request).getIndex());
                case DUPLICATE_ARRAYS:
                    return new DuplicateArrayInspection(heap).analyze(set, (DuplicateArraysRequest) request);
                case SELF_REFERENCING_OBJECTS:
                    return new ReferenceAnalyzer(heap).findSelfReferences(set);
                case WEAKLY_REFERENCED:
                    return new ReferencedByAnalyzer(heap).analyze(set, ((ReferenceTypeRequest) request).getReference());
                case NULL_FIELDS:
                    return new NullFieldAnalyzer(heap).analyze(set);
                case ZERO_LENGTH_ARRAYS:
                    return findZeroLengthObjects(set, ((ArrayKindRequest) request).getKind());
                case SPARSE_ARRAYS:
                    return findSparseArrays(set, ((IntParameterRequest) request).getIndex());
                case HASH_MAP_DISTRIBUTION:
                    return new HashMapInspection(heap).analyzeHashMaps(set, ((IntParameterRequest) request).getIndex());
                case MANY_INCOMING_REFERENCES:
                    return new ReferenceAnalyzer(heap).countIncomingReferences(set);
                case RETAINED_BY_INNER_CLASS:
                    return new ReferenceAnalyzer(heap).findInnerClassRetention(set);
            }
            System.out.println("inspection " + request.getGrouping() + " not implemented yet.");
            return new ReportResult("inspection " + request.getGrouping() + " not implemented yet.");
        } catch (OutOfMemoryError x) {
            x.printStackTrace();
            return new ReportResult(true);
        }
    }

    private ProfilingData findZeroLengthObjects(ObjectSet set, HeapItemType kind) throws IOException {
        ObjectSet view = heap.addView(false);
        int sz = set.getSize();
        long count = 0;
        LongIterator header = set.getHeader();
        while (header.hasNext()) {
            heap.notifyProgressLong(ProgressState.CREATING_DATA_SET, ++count * 100 / sz);
            int ref = (int) header.next();
            HeapObjectInfo item = heap.getHeapItem(ref);
            // A size cap of 64 bytes skips large arrays without loading their contents.
            if (item.getKind() == kind && item.getShallowSize() <= 64) {
                ArrayElement objArray = (ArrayElement) heap.getItem(ref, (ObjectSink) null);
                if (objArray.getLength() == 0) {
                    view.add(item, ref);
                }
            }
        }

        // Checks the view's array count, since only arrays are added to it.
        if (view.getArrayCount() == 0) {
            return new ReportResult("There are no zero-length " + kind.getTypeName() + " in this set.");
        }

        return new ObjectSetResult(view);
    }

    /**
     * Rows record the percent of non-null slots. Arrays smaller than collisionThreshold bytes are
     * skipped.
     */
    private ProfilingData findSparseArrays(ObjectSet set, int collisionThreshold) throws IOException {
        // 29 is passed as the table threshold, in line with the 30 percent wording in the empty
        // message.
        ObjectTable t = new ObjectTable(29L, heap, true);
        int[] nullPointers = new int[1];

        int sz = set.getSize();
        long count = 0;
        LongIterator header = set.getHeader();
        while (header.hasNext()) {
            heap.notifyProgressLong(ProgressState.CREATING_DATA_SET, ++count * 100 / sz);
            int ref = (int) header.next();
            ObjectRecord item = heap.getHeapItem(ref);
            if (item.getKind() == HeapItemType.OBJECT_ARRAY && item.getShallowSize() >= collisionThreshold) {
                // The counter is shared, so it is reset for each array before the visitor counts
                // into it.
                nullPointers[0] = 0;
                ArrayElement array = (ArrayElement) heap.getItem(ref, new NullCountVisitor(this,
                                                                                           nullPointers));
                int totalCount = array.getLength();
                // Empty arrays are skipped so the percentage never divides by zero.
                if (totalCount > 0) {
                    t.add(item, ref, (totalCount - nullPointers[0]) * 100 / totalCount);
                }
            }
        }

        if (t.isEmpty()) {
            return new ReportResult("No arrays with more than 30% null entries in this set.");
        }

        return t.toReport("null entries", "Sparse Arrays");
    }

    private ProfilingData findDuplicateWrappers(ObjectSet set, PrimitiveType wrapper) throws IOException {
        if (!heap.isEager()) { return new ReportResult("Primitive data is not available for this heap dump."); }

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
                && item.getClassInfo().getName().equals(fqn)) {
                HeapItemDump dump = heap.getItem(ref, (ObjectSink) null);
                // Reads the first field of the wrapper instance as its value. Null values are
                // ignored.
                Object value = dump.getReferences().get(0);
                if (value != null) {
                    t.add(item, ref, value);
                }
            }
        }

        if (t.isEmpty()) { return new ReportResult("There are no duplicate " + wrapper.getPrimitiveName()
                                                   + " wrappers in this set."); }

        return t.toPrefixedReport("", "Wrapper Values");
    }

}
