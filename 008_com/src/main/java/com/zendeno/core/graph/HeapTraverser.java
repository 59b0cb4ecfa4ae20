/*
 * Walks a heap snapshot's objects and classes and reports each reference it finds to a Visitor.
 * The Visitor decides whether the reference matches, whether to follow its path and where to
 * record it. visitObject and visitClass turn an object into visit calls by its kind: array
 * contents, instance fields, or a class's static fields, constants, interfaces, class loader and
 * superclass. buildSnapshot and collectReferences accumulate the hits into ReferenceStats keyed by
 * ItemContext, while createDataSet adds matching objects to a new CallStats. Each entry point
 * iterates the ids of a CallStats and reports progress through the heap as it goes.
 */
package com.zendeno.core.graph;

import com.zendeno.core.collection.api.ClassIdIterator;
import com.zendeno.core.collection.api.ids.AllocationIdList;
import com.zendeno.core.collection.api.ids.IdMarker;
import com.zendeno.core.collection.api.ids.IdMarkerImpl;
import com.zendeno.core.collection.impl.ids.ClassIdSetFactory;
import com.zendeno.core.heap.ArrayElementVisitor;
import com.zendeno.core.heap.CallRecorder;
import com.zendeno.core.heap.CallStats;
import com.zendeno.core.heap.HeapAccess;
import com.zendeno.core.heap.HeapEntry;
import com.zendeno.core.heap.ObjectHandle;
import com.zendeno.core.comm.event.CommEventKind;
import com.zendeno.core.comm.request.heap.DataSetRequest;
import com.zendeno.core.comm.request.heap.SnapshotRequest;
import com.zendeno.core.comm.request.Direction;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.ObjectListResponse;
import com.zendeno.core.comm.response.ReferenceListResponse;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.Figure;
import com.zendeno.core.model.FlaggedItem;
import com.zendeno.core.model.HeapObjectRef;
import com.zendeno.core.model.InterfaceRef;
import com.zendeno.core.model.ItemContext;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.core.model.ReferenceStats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HeapTraverser {
    /**
     * Heap that every visitor reads objects, class tables and references from; set once by the
     * constructor.
     */
    HeapAccess heap;

    public HeapTraverser(HeapAccess heap) {
        this.heap = heap;
    }

    /**
     * Callback through which forEachChild hands objects to Visitor.visit when the reference itself
     * does not name the referenced object.
     */
    interface ObjectConsumer {
        void accept(CallRecorder recorder);
    }

    /**
     * Common dispatch for every traversal: subclasses supply the match test, the path filter, the
     * recording step and how array contents are expanded. pathKey is one mutable instance reused
     * on every visit, and getOrCreateNode copies it before storing it as a map key.
     */
    private abstract class Visitor
    {
        public Visitor(boolean fullScan) {
            this.fullScan = fullScan;
        }

        /**
         * refObjectIndex is the referenced object's index, or null for object array contents,
         * which arrive once per array with kind CLASS_ARRAY_CONTENT and class id and index 0.
         * Example: an instance field holding object 7 passes 7 and, if matches(7), records
         * heap.getObject(7); an array in a non-full scan passes null, so its elements reach record
         * through forEachChild.
         */
        public void visit(ReferenceKind refKind, long classId, int index, CallRecorder parent, Long refObjectIndex) throws IOException {
            if (refObjectIndex == null || matches(refObjectIndex.intValue())) { // refObjectIndex == null for array contents
                // Set before shouldVisit so that both the filter and record see this reference's
                // kind, class id and slot.
                pathKey.assign(refKind, classId, index);
                if (shouldVisit(pathKey)) {
                    if (!fullScan && refObjectIndex == null) { // we don't know the actual object, pass it to a strategy
                        forEachChild(parent, new ObjectConsumer() {
                            @Override
                            public void accept(CallRecorder recorder) {
                                // Null objects from a strategy are dropped here, so forEachChild
                                // can pass heap lookups straight through.
                                if (recorder != null) {
                                    record(pathKey, recorder);
                                }
                            }
                        });
                    }
                    else {
                        // A full scan records the referring parent rather than the referenced
                        // object; otherwise the referenced object is fetched and skipped if the
                        // heap returns null.
                        CallRecorder node = fullScan ? parent : heap.getObject(refObjectIndex.intValue());
                        if (node != null) {
                            record(pathKey, node);
                        }
                    }
                }
            }
        }

        /**
         * Called only for array contents in non-full scans; each object passed to the consumer is
         * recorded under the current pathKey.
         */
        protected abstract void forEachChild(CallRecorder parent, ObjectConsumer consumer) throws IOException;

        /**
         * Tests the referenced object's index; it is not consulted for array contents.
         */
        protected abstract boolean matches(int index);
        protected abstract boolean shouldVisit(ItemContext pathKey);
        protected abstract void record(ItemContext pathKey, CallRecorder node);

        /**
         * When true, visit records the parent for every match and never expands arrays through
         * forEachChild.
         */
        protected boolean fullScan;
        private ItemContext pathKey = new ItemContext();
    }

    /**
     * Accumulates visits into one ReferenceStats per distinct reference path; shouldRecord is
     * passed to accumulate together with the node, and by default every path is followed.
     */
    abstract class MapVisitor extends Visitor {
        protected Map<ItemContext, ReferenceStats> results;

        public MapVisitor(Map<ItemContext, ReferenceStats> results, boolean fullScan) {
            super(fullScan);
            this.results = results;
        }

        protected void record(ItemContext pathKey, CallRecorder node) {
            getOrCreateNode(pathKey, results).accumulate(shouldRecord(), node);
        }

        protected boolean shouldRecord() {
            return true;
        }

        protected boolean shouldVisit(ItemContext pathKey) {
            return true;
        }
    }

    /**
     * Collects the reference paths that point at one target object at a time: startObject selects
     * the target, matches accepts only references equal to it, and forEachChild feeds the target
     * itself for array contents.
     */
    private class CollectingVisitor extends MapVisitor {
        private int currentIndex;
        private Set<ItemContext> seen = new HashSet<>();

        public CollectingVisitor(Map<ItemContext, ReferenceStats> results, boolean fullScan) {
            super(results, fullScan);
        }

        public Visitor startObject(int id) {
            currentIndex = id;
            // In a non-full scan seen is reset for each target, so a path is followed at most once
            // per target but is counted again for the next target; a full scan follows every
            // occurrence.
            if (!fullScan) {
                seen.clear();
            }
            return this;
        }

        @Override
        protected boolean matches(int index) {
            return index == currentIndex;
        }

        @Override
        protected boolean shouldVisit(ItemContext pathKey) {
            return fullScan || seen.add(pathKey);
        }

        @Override
        protected void forEachChild(CallRecorder parent, ObjectConsumer consumer) throws IOException {
            consumer.accept(heap.getObject(currentIndex));
        }

        /**
         * Only a full scan passes true to accumulate; a non-full scan still calls accumulate with
         * the node, but passes false.
         */
        @Override
        protected boolean shouldRecord() {
            return fullScan;
        }
    }

    /**
     * Adds to a CallStats every object reached through a reference whose path is in filter; every
     * referenced index matches.
     */
    private class OutputVisitor extends Visitor {
        private CallStats output;
        private Set<ItemContext> filter;

        public OutputVisitor(boolean fullScan, CallStats output, Set<ItemContext> filter) {
            super(fullScan);
            this.output = output;
            this.filter = filter;
        }

        /**
         * The node is stored under its own position in the CallStats.
         */
        protected void record(ItemContext pathKey, CallRecorder node) {
            output.add(node, (int) node.getPosition());
        }

        @Override
        protected boolean matches(int index) {
            return true;
        }

        @Override
        protected void forEachChild(CallRecorder parent, ObjectConsumer consumer) throws IOException {
            // Expands an array by handing each element's object to the consumer, so every element
            // behind a filtered array path is added.
            assert parent.getKind() == TypeTag.OBJECT_ARRAY;
            heap.forEachArrayElement((int) parent.getPosition(), new ArrayElementVisitor() {
                @Override
                public boolean visit(int index, int cardinality, boolean fieldOrStatic) throws IOException {
                    consumer.accept(heap.getObject(index));
                    return true;
                }
            });
        }

        /**
         * Only reference paths listed in the request's items are followed.
         */
        protected boolean shouldVisit(ItemContext pathKey) {
            return filter.contains(pathKey);
        }
    }

    /**
     * Restricts output to references that point at one object: begin selects it, and after the
     * first record a non-full scan stops matching, so the object is added at most once per begin.
     */
    private class IncomingVisitor extends OutputVisitor {
        private int currentId;
        private boolean written;

        public IncomingVisitor(boolean fullScan, CallStats output, Set<ItemContext> filter) {
            super(fullScan, output, filter);
        }

        /**
         * Must be called before the referrers of each object are visited, because it resets
         * written and sets the target that matches and forEachChild use.
         */
        public void begin(int currentId) {
            written = false;
            this.currentId = currentId;
        }

        @Override
        protected void record(ItemContext pathKey, CallRecorder node) {
            written = true;
            super.record(pathKey, node);
        }

        @Override
        protected void forEachChild(CallRecorder parent, ObjectConsumer consumer) throws IOException {
            consumer.accept(heap.getObject(currentId));
        }

        @Override
        protected boolean matches(int index) {
            // Example: after begin(5) in a non-full scan, a reference to 5 matches and is
            // recorded; a later reference to 5 fails because written is true, and a reference to 6
            // never matches.
            return (!written || fullScan) && currentId == index;
        }
    }

    /**
     * Turns the object at index into visit calls according to its kind; objects of any other kind
     * produce no visits.
     */
    private void visitObject(Visitor visitor, final int index) throws IOException {
        // The object is wrapped in a new ObjectHandle, and that handle is the parent of every
        // visit below.
        CallRecorder obj = new ObjectHandle(heap.getObject(index));

        switch (obj.getKind()) {
            case OBJECT_ARRAY: {
                // The elements are not listed here; visit either passes the array on to
                // forEachChild or records it whole.
                visitor.visit(ReferenceKind.CLASS_ARRAY_CONTENT, 0, 0, obj, null);
                break;
            }
            case INSTANCE_OF_CLASS: {
                final CallNodeData node = obj.getNode();
                // Each element reported for the instance becomes an INSTANCE_FIELD visit keyed by
                // its class id and slot index. The callback cannot throw IOException, so a failure
                // is printed and the walk goes on with the next slot.
                heap.forEachArrayElement(index, new ArrayElementVisitor() {
                    @Override
                    public boolean visit(int reference, int slotIndex, boolean fieldOrStatic) {
                        try {
                            visitor.visit(ReferenceKind.INSTANCE_FIELD, node.getClassId(), slotIndex, obj, (long) reference);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
                break;
            }
            case CONCRETE_CLASS: {
                // A class object is resolved through the class table at the same index and walked
                // as a class.
                ClassInfo info = (ClassInfo) heap.getClassTable().get(index);
                visitClass(visitor, info);
                break;
            }
        }
    }

    /**
     * Emits one visit per outgoing reference of a class, all keyed by its class id: static fields
     * by their position in the field list, and constants, interfaces, class loader and superclass
     * with index 0.
     */
    private void visitClass(Visitor visitor, ClassInfo info) throws IOException {
        CallNodeData node = info.getNode();
        ArrayList<Figure> fields = node.getFields();
        ArrayList<Long> values = info.getValues();
        for (int i = 0; i < fields.size(); i++) {
            Figure field = fields.get(i);
            if (field.isStatic()) {
                // values is indexed like fields, so the static field at position i takes
                // values.get(i), and i becomes the path index.
                Long value = values.get(i);
                visitor.visit(ReferenceKind.STATIC_FIELD, node.getClassId(), i, info, value);
            }
        }

        for (FlaggedItem constant : info.getConstants()) {
            visitor.visit(ReferenceKind.CONSTANT, node.getClassId(), 0, info, constant.getId());
        }

        for (InterfaceRef intf : info.getInterfaces()) {
            visitor.visit(ReferenceKind.INTERFACES, node.getClassId(), 0, info, intf.getId());
        }

        visitor.visit(ReferenceKind.CLASS_LOADER, node.getClassId(), 0, info, info.getClassLoader().getId());

        // A null super id, or a superclass absent from the class map, produces no SUPERCLASS
        // visit; the superclass's position is passed as its object index.
        if (null != node.getSuperId()) {
            final ClassInfo superClassInfo = (ClassInfo) heap.getClassMap().get(node.getSuperId());
            if (superClassInfo != null) {
                visitor.visit(ReferenceKind.SUPERCLASS, node.getClassId(), 0, info, superClassInfo.getPosition());
            }
        }
    }

    /**
     * Called once after a walk, just before the stats are returned, so resetFilter is applied to
     * every ReferenceStats.
     */
    private Map<ItemContext, ReferenceStats> finishMap(Map<ItemContext, ReferenceStats> resultMap) {
        for (ReferenceStats entry : resultMap.values()) {
            entry.resetFilter();
        }
        return resultMap;
    }

    /*
     * Utils
     */

    private static ReferenceStats getOrCreateNode(ItemContext pathKey, Map<ItemContext, ReferenceStats> results) {
        // The lookup uses the shared, mutable pathKey. On a miss a copy is stored as the key,
        // because the visitor changes pathKey on its next visit and a stored original would no
        // longer match.
        ReferenceStats node = results.get(pathKey);
        if (node == null) {
            node = new ReferenceStats(pathKey.getKind(), pathKey.getId(), pathKey.getIndex());
            results.put(new ItemContext(pathKey.getKind(), pathKey.getId(), pathKey.getIndex()), node);
        }
        return node;
    }

    /*
     * The public entry points
     */
    
    public CommResult buildSnapshot(int heapVersion) throws IOException {
        // Counts every reference path that leaves the objects of the given heap version and their
        // classes. Progress spans objects plus class nodes: with 300 objects and 100 classes,
        // steps is 400 and the 200th object reports 200 * 100 / 400 = 50; step is a long, so the
        // product does not overflow int.
        CallStats reference = heap.getCallStats(heapVersion);

        Map<ItemContext, ReferenceStats> result = new HashMap<>();
        // A non-full-scan visitor that matches every reference and expands arrays into their
        // elements.
        MapVisitor visitor = new MapVisitor(result, false) {
            @Override
            public boolean matches(int index) {
                return true;
            }

            @Override
            protected void forEachChild(CallRecorder parent, final ObjectConsumer consumer) throws IOException {
                assert parent.getKind() == TypeTag.OBJECT_ARRAY;
                heap.forEachArrayElement((int) parent.getPosition(), new ArrayElementVisitor() {
                    @Override
                    public boolean visit(int index, int cardinality, boolean fieldOrStatic) throws IOException {
                        if (matches(index)) {
                            consumer.accept(heap.getObject(index));
                        }
                        return true;
                    }
                });
            }
        };

        Collection<CallNodeData> classNodes = reference.getClassNodes();
        int steps = reference.getCount() + classNodes.size();

        long step = 0;
        ClassIdIterator ids = reference.getIds();
        while (ids.hasNext()) {
            int id = (int) ids.next();
            heap.reportProgress(CommEventKind.COLLECTING_DATA, ++step * 100 / steps);
            visitObject(visitor, id);
        }

        for (CallNodeData node : classNodes) {
            // Null nodes, nameless nodes and java.lang.Class are skipped. Skipped classes and
            // classes absent from the class map do not advance step.
            if (node != null && node.getName() != null && !node.getName().equals("java.lang.Class")) {
                ClassInfo classInfo = (ClassInfo) heap.getClassMap().get(node);
                if (classInfo != null) {
                    heap.reportProgress(CommEventKind.COLLECTING_DATA, ++step * 100 / steps);
                    visitClass(visitor, classInfo);
                }
            }
        }

        return new ObjectListResponse(new ArrayList<>(finishMap(result).values()));
    }

    /**
     * For each object in the snapshot, walks the objects that its reference iterator yields and
     * counts the paths in them that point back at it. A second pass then counts the objects that
     * returned a sentinel under the reference type of their heap entry.
     */
    public CommResult collectReferences(SnapshotRequest request) throws IOException {
        AllocationIdList hashMarker = ClassIdSetFactory.create(4);

        Map<ItemContext, ReferenceStats> result = new HashMap<>();
        CallStats data = heap.getCallStats(request.getSnapshotId());

        boolean fullScan = request.isFullScan();
        CollectingVisitor visitor = new CollectingVisitor(result, fullScan);
        
        int steps = data.getCount();
        long step = 0;
        ClassIdIterator ids = data.getIds();
        while (ids.hasNext()) {
            int id = (int) ids.next();
            // Must come before the inner walk, because it sets the target that matches compares
            // against and resets seen.
            visitor.startObject(id);

            heap.reportProgress(CommEventKind.COLLECTING_DATA, ++step * 100 / steps);
            ClassIdIterator refs = heap.getReferences(id, true);

            while (refs.hasNext()) {
                int refId = (int) refs.next();
                // A -2 entry is not an object index. The object is put in hashMarker so the
                // heap-entry pass below can count it under the entry's ReferenceKind.
                if (refId == -2) { // sentinel entry, not an object index
                    hashMarker.add(id);
                }
                else {
                    visitObject(visitor, refId);
                }
            }
        }

        ItemContext pathKey = new ItemContext();
        // Each heap entry whose position was marked is counted under the entry's own reference
        // type with id and index 0; a full scan passes a null node.
        for (HeapEntry entry : heap.getHeapEntries()) {
            int entryId = (int) entry.getPosition();
            if (hashMarker.contains(entryId)) {
                CallRecorder node = fullScan ? null : heap.getObject(entryId);
                getOrCreateNode(pathKey.assign(entry.getRefType(), 0, 0), result).accumulate(true, node);
            }
        }

        return new ReferenceListResponse(new ArrayList<>(finishMap(result).values()));
    }

    /**
     * For INCOMING, each snapshot object is matched against the objects its reference iterator
     * yields. A non-full scan adds the object itself when one of those references lies on a
     * selected path, and a full scan adds the referring object. For the other direction, objects
     * reached from the snapshot through a selected path are added.
     */
    public CallStats createDataSet(DataSetRequest dataSetRequest) throws IOException {
        final CallStats data = heap.getCallStats(dataSetRequest.getSnapshotId());
        int steps = data.getCount();
        long step = 0;
        if (dataSetRequest.getDirection() == Direction.INCOMING) {
            // set up direct root marker
            IdMarker directRootMarker = null;
            List<HeapObjectRef> classRefs = null;

            int progressFactor = 100;
            Set<ReferenceKind> directRootFilter = null;

            // Items with a target choose the mode: in a non-full scan their kinds are gathered
            // into directRootFilter, while in a full scan the first INSTANCES item switches to
            // collecting class refs and halves the progress range of the object loop.
            for (ItemContext item : dataSetRequest.getItems()) {
                if (item.hasTarget()) {
                    if (!dataSetRequest.isFullScan()) {
                        if (directRootMarker == null) {
                            directRootMarker = new IdMarkerImpl();
                            directRootFilter = new HashSet<>();
                        }
                        directRootFilter.add(item.getKind());
                    }
                    else if (item.getKind() == ReferenceKind.INSTANCES) {
                        classRefs = new ArrayList<>();
                        progressFactor = 50;
                        break;
                    }
                }
            }

            final CallStats output = heap.createCallStats(dataSetRequest.isFullScan());
            IncomingVisitor visitor = new IncomingVisitor(dataSetRequest.isFullScan(), output, dataSetRequest.getItems());

            ClassIdIterator ids = data.getIds();
            while (ids.hasNext()) {
                // With progressFactor 50 and 200 objects, the 100th object reports 100 * 50 / 200
                // = 25.
                heap.reportProgress(CommEventKind.CREATING_DATA_SET, ++step * progressFactor / steps);
                int id = (int) ids.next();
                visitor.begin(id);
                // Set only by a sentinel entry among this object's references, unlike
                // visitor.written, which is set when the visitor records the object.
                boolean written = false;
                ClassIdIterator references = heap.getReferences(id, true);
                while (references.hasNext()) {
                    int reference = (int) references.next();
                    if (reference == -2) { // sentinel entry, not an object index
                        written = true;
                        continue;
                    }
                    visitObject(visitor, reference);
                }
                if (written) {
                    if (classRefs != null) { // do fast lookup by collecting instances directly
                        ObjectHandle obj = heap.getObject(id);
                        if (obj.getKind() == TypeTag.CONCRETE_CLASS && obj.getNode() != null) {
                            classRefs.add(new HeapObjectRef(TypeTag.INSTANCE_OF_CLASS, obj.getNode().getClassId()));
                        }
                    }
                    else if (directRootMarker != null && !visitor.written) { // not added through a reference, so remember it as a direct root candidate
                        directRootMarker.add(id);
                    }
                }
            }

            // collect root objects
            if (directRootMarker != null) {
                // A marked object is added when a heap entry of a selected reference kind sits at
                // its position; the mark is removed first, so an object listed in several entries
                // is added once.
                for (HeapEntry entry : heap.getHeapEntries()) {
                    int entryId = (int) entry.getPosition();
                    if (directRootFilter.contains(entry.getRefType()) && directRootMarker.contains(entryId)) {
                        directRootMarker.remove(entryId);
                        output.add(heap.getObject(entryId), entryId);
                    }
                }
            }

            // do fast lookup for class instances
            if (classRefs != null) {
                // Runs after the object loop, so output already holds the objects found through
                // references before the class instances are filled in.
                heap.fillCallStats(output, classRefs, 0, true, 50, 50);
            }

            return output;
        }
        else {
            // A non-full OutputVisitor adds the objects reached through a selected path, first
            // from each snapshot object and then from each class node's class object.
            Collection<CallNodeData> classNodes = data.getClassNodes();
            int totalSteps = steps + classNodes.size();
            final CallStats output = heap.createCallStats(true);
            OutputVisitor visitor = new OutputVisitor(false, output, dataSetRequest.getItems());
            ClassIdIterator ids = data.getIds();
            while (ids.hasNext()) {
                heap.reportProgress(CommEventKind.CREATING_DATA_SET, ++step * 100 / totalSteps);
                int id = (int) ids.next();
                visitObject(visitor, id);
            }
            for (CallNodeData node : data.getClassNodes()) {
                // Progress counts every class node, including those absent from the class map.
                heap.reportProgress(CommEventKind.CREATING_DATA_SET, ++step * 100 / totalSteps);
                final ClassInfo classInfo = (ClassInfo) heap.getClassMap().get(node);
                if (classInfo != null) {
                    // The class's position serves as its object index, so visitObject takes the
                    // CONCRETE_CLASS branch for it when the heap reports that kind.
                    visitObject(visitor, (int) classInfo.getPosition());
                }
            }
            return output;
        }
    }
}
