/*
 * Runs a heap inspection requested for a stored object group. It loads the group by the request's
 * id, switches on the request type and casts the request to its specific subtype so it can pass
 * the request's parameters to the matching inspector. Three inspections are computed here: objects
 * of one kind with at most 64 elements and no references, object arrays grouped by percentage, and
 * wrapper instances grouped by their wrapped value. Each of the three walks the group once and
 * reports progress from 0 to 100.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.core.CoreMessages;
import com.zendeno.core.heap.HeapInstance;
import com.zendeno.core.heap.NodeKind;
import com.zendeno.core.heap.ReferenceSet;
import com.zendeno.core.heap.WrapperType;
import com.zendeno.core.heapdump.HeapDump;
import com.zendeno.core.heapdump.HeapObject2;
import com.zendeno.core.heapdump.ObjectGroup;
import com.zendeno.core.heapdump.ReferenceListener;
import com.zendeno.core.heapdump.layout.FieldLayout;
import com.zendeno.core.heapdump.model.HeapEntry;
import com.zendeno.core.source.progress.ProgressMessage;
import com.zendeno.core.source.requests.heap.inspections.CustomDumpGroupingRequest;
import com.zendeno.core.source.requests.heap.inspections.CustomLiveGroupingRequest;
import com.zendeno.core.source.requests.heap.inspections.DerivedInstancesRequest;
import com.zendeno.core.source.requests.heap.inspections.DuplicateArraysRequest;
import com.zendeno.core.source.requests.heap.inspections.DuplicatePrimitiveRequest;
import com.zendeno.core.source.requests.heap.inspections.InspectionRequest;
import com.zendeno.core.source.requests.heap.inspections.LoaderGroupRequest;
import com.zendeno.core.source.requests.heap.inspections.RemoveStackReferenceRequest;
import com.zendeno.core.source.requests.heap.inspections.RemoveWeakReferenceRequest;
import com.zendeno.core.source.requests.heap.inspections.SizeThresholdRequest;
import com.zendeno.core.source.requests.heap.inspections.StackReferenceRequest;
import com.zendeno.core.source.requests.heap.inspections.ThreadLocalRequest;
import com.zendeno.core.source.requests.heap.inspections.WeakReferenceRequest;
import com.zendeno.core.source.requests.heap.inspections.ZeroLengthArrayRequest;
import com.zendeno.core.source.results.GroupedResult;
import com.zendeno.core.source.results.MessageResult;
import com.zendeno.core.source.results.SessionEvent;
import com.zendeno.core.util.collections.IdIterator;

import java.io.IOException;

public class InspectionRunner {
    private HeapDump snapshot;

    public InspectionRunner(HeapDump snapshot) {
        this.snapshot = snapshot;
    }

    public SessionEvent inspect(InspectionRequest request) throws IOException {
        try {
            ObjectGroup group = snapshot.loadGroup(request.groupId());
            switch (request.type()) {
                case SELF_REFERENCING_OBJECTS:
                    return new ObjectReferenceInspector(snapshot).selfReferencing(group);
                case RETAINED_BY_INNER_CLASS:
                    return new ObjectReferenceInspector(snapshot).retainedByInnerClass(group);
                case MANY_INCOMING_REFERENCES:
                    return new ObjectReferenceInspector(snapshot).manyIncomingReferences(group);

                case DUPLICATE_PRIMITIVE_WRAPPERS:
                    // A request whose class doesn't match its type fails here with a
                    // ClassCastException.
                    DuplicatePrimitiveRequest primitiveRequest = (DuplicatePrimitiveRequest) request;
                    return groupWrapperDuplicates(group, primitiveRequest.wrapperType());
                case SPARSE_ARRAYS:
                    SizeThresholdRequest sizeDifferenceRequest = (SizeThresholdRequest) request;
                    // For SPARSE_ARRAYS the threshold is the minimum array length considered.
                    return groupSparseArrays(group, sizeDifferenceRequest.threshold());
                case ZERO_LENGTH_ARRAYS:
                    ZeroLengthArrayRequest zeroLengthArrayRequest = (ZeroLengthArrayRequest) request;
                    return groupSmallArraysByType(group, zeroLengthArrayRequest.nodeKind());
                case HASH_MAP_DISTRIBUTION:
                    // HASH_MAP_DISTRIBUTION reuses SizeThresholdRequest; its threshold is the
                    // minimum entry count a map needs to be reported.
                    SizeThresholdRequest threshold = (SizeThresholdRequest) request;
                    return new HashMapDistributionInspector(snapshot).analyze(group, threshold.threshold());
                case CUSTOM_GROUPING_LIVE:
                    return new BatchScriptGroupBuilder(snapshot).groupByBatchedScript(group, (CustomLiveGroupingRequest) request);
                case CUSTOM_GROUPING_DUMP:
                    return new ScriptGroupBuilder(snapshot).groupByScript(group, (CustomDumpGroupingRequest) request);

                case WEAKLY_REFERENCED:
                    return new WeakReferenceInspector(snapshot).inspect(group, (WeakReferenceRequest) request);
                case REMOVE_WEAKLY_REFERENCED:
                    return new WeakReferenceInspector(snapshot).inspect(group, (RemoveWeakReferenceRequest) request);
                case STACK_REFERENCED:
                    return new StackReferenceInspector(snapshot).inspect(group, (StackReferenceRequest) request);
                case REMOVE_STACK_REFERENCED:
                    return new StackReferenceInspector(snapshot).inspect(group, (RemoveStackReferenceRequest) request);
                case THREAD_LOCAL:
                    return new ThreadLocalInspector(snapshot).inspect(group, (ThreadLocalRequest) request);

                case DUPLICATE_ARRAYS:
                    return new DuplicateArrayFinder(snapshot).findDuplicateArrays(group, (DuplicateArraysRequest) request);
                case DUPLICATE_STRINGS:
                    // Here the same threshold is the minimum string length that
                    // DuplicateStringsInspector considers.
                    return new DuplicateStringsInspector(snapshot).findDuplicateStrings(group, ((SizeThresholdRequest)request).threshold());
                case NULL_FIELDS:
                    return new NullFieldsInspector(snapshot).inspect(group);

                case DUPLICATE_CLASSES:
                    return new HeapGroupBuilder(snapshot).groupByClass(group);
                case GROUP_INSTANCES_BY_LOADER:
                    return new HeapGroupBuilder(snapshot).groupByClassLoader(group);
                case GROUP_CLASSES_BY_LOADER:
                    return new HeapGroupBuilder(snapshot).groupByContainment(group, ((LoaderGroupRequest) request).className());
                case DERIVED_INSTANCES:
                    return new HeapGroupBuilder(snapshot).groupDerivedFrom(group, ((DerivedInstancesRequest) request).className());

                // An unhandled type produces a message naming the type instead of an exception.
                default:
                    System.out.println("inspection " + request.type() + " not implemented yet.");
                    return new MessageResult("inspection " + request.type() + " not implemented yet.");
            }
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            return new MessageResult(true);
        }
    }

    /**
     * Collects objects of the given kind whose length is at most 64 and whose reference set is
     * null or holds no references; an empty result gives a message naming the kind.
     */
    private SessionEvent groupSmallArraysByType(ObjectGroup group, NodeKind kind) throws IOException {
        ObjectGroup smallArrays = snapshot.newGroup(false);

        long currentCount = 0;
        int total = group.totalCount();
        for (IdIterator ids = group.ids(); ids.hasNext(); ) {
            // currentCount is a long, so multiplying it by 100 is done in long arithmetic before
            // dividing by total.
            snapshot.reportProgress(ProgressMessage.CREATING_DATA_SET, ((currentCount += 1) * 100)/total);
            int id = ids.next();
            HeapObject2 object = snapshot.getEntry(id);
            // The kind and length checks run first, so referenceSetOf is called only for objects
            // that pass them.
            if (object.kind() == kind && object.length() <= 64) {
                HeapInstance targetInst = (HeapInstance) snapshot.referenceSetOf(object, null);
                if (targetInst == null || targetInst.referenceCount() == 0) {
                    smallArrays.add(object, id);
                }
            }
        }

        if (smallArrays.size() == 0) {
            return new MessageResult(CoreMessages.getString("heap.dump.set.empty.no.zero.length.0", kind.displayName()));
        } else {
            return new GroupedResult(smallArrays);
        }
    }

    /**
     * Groups object arrays of at least sizeDifference elements by a percentage computed from their
     * referenceCount and the listener's count.
     */
    private SessionEvent groupSparseArrays(ObjectGroup group, int sizeDifference) throws IOException {
        PercentRangeGrouping accumulator = new PercentRangeGrouping(29, snapshot, true);

        // A one-element array lets the anonymous listener increment the count. It is reset for
        // each array because the count belongs to one array only.
        final int[] nullRefs = new int[1];

        long currentCount = 0;
        int total = group.totalCount();
        for (IdIterator ids = group.ids(); ids.hasNext(); ) {
            snapshot.reportProgress(ProgressMessage.CREATING_DATA_SET, ((currentCount += 1) * 100)/total);
            int id = ids.next();
            HeapEntry entry = snapshot.getEntry(id);
            if (entry.kind() == NodeKind.OBJECT_ARRAY && entry.length() >= sizeDifference) {
                nullRefs[0] = 0;
                ReferenceSet referenceSet = snapshot.referenceSetOf(entry, new ReferenceListener() {
                    @Override
                    public void onReference(ReferenceSet source, long destination, boolean isCandidate, int index) throws IOException {
                        // Only non-zero destinations are counted, so nullRefs[0] ends up as the
                        // number of such references.
                        if (destination != 0) {
                            nullRefs[0]++;
                        }
                    }

                    @Override
                    public boolean accepts(NodeKind kind) {
                        return true;
                    }

                    @Override
                    public void onComplete(ReferenceSet source, int droppedReferences) throws IOException {
                    }
                });

                // An array with a null or empty reference set is left out of the result.
                if (referenceSet != null) {
                    int size = ((HeapInstance) referenceSet).referenceCount();
                    if (size > 0) {
                        // Example: a referenceCount of 10 with 7 non-zero destinations gives 3, or
                        // 30 percent, which PercentRangeGrouping files under 30 - 39%. The check
                        // size > 0 rules out division by zero, and 100L keeps the product in long
                        // arithmetic.
                        int nonNullRefs = size - nullRefs[0];
                        accumulator.add(entry, id, nonNullRefs*100L/size);
                    }
                }
            }
        }

        if (accumulator.isEmpty()) {
            return new MessageResult(CoreMessages.getString("heap.dump.set.empty.no.arrays.with.null.entries"));
        } else {
            return accumulator.buildResult("null entries", CoreMessages.getString("sparse.arrays.column"));
        }
    }

    /**
     * Groups instances of the requested java.lang wrapper class by the first field value of each
     * instance. Instances with no reference set or a null value are skipped.
     */
    private SessionEvent groupWrapperDuplicates(ObjectGroup group, WrapperType wrapperType) throws IOException {
        if (!snapshot.hasPrimitiveData()) return new MessageResult(CoreMessages.getString("heap.dump.set.empty.primitive.data.not.available"));

        String wrapperClassName = "java.lang." + wrapperType.simpleName();
        WrapperDuplicateCollector collector = new WrapperDuplicateCollector<>(snapshot, 2);

        long currentCount = 0;
        int total = group.totalCount();
        FieldLayout fieldLayout = snapshot.fieldLayout();
        for (IdIterator ids = group.ids(); ids.hasNext(); ) {
            snapshot.reportProgress(ProgressMessage.CREATING_DATA_SET, ((currentCount += 1) * 100)/total);
            int nodeId = ids.next();
            HeapEntry entry = snapshot.getEntry(nodeId);
            // The null check on the class descriptor comes first, so the name comparison can't
            // throw.
            if (entry.classDescriptor() != null && entry.kind() == NodeKind.INSTANCE && entry.classDescriptor().name().equals(wrapperClassName)) {
                ReferenceSet inst = snapshot.referenceSetOf(entry);
                if (inst != null) {
                    // the wrapped value is the first field value
                    Object value = inst.valuesOf(fieldLayout).getFirst();
                    if (value != null) {
                        collector.add(entry, nodeId, value);
                    }
                }
            }
        }

        if (collector.isEmpty()) {
            return new MessageResult(CoreMessages.getString("heap.dump.set.empty.no.duplicate.0.wrappers", wrapperType.displayName()));
        } else {
            return collector.buildResult("", CoreMessages.getString("wrapper.values.column"));
        }
    }
}
