/*
 * Groups the references found in a heap snapshot by kind, keyed by a ProfilingEvent of tag, type
 * id and field index, to build outgoing and incoming views of a selection. NodeWalker holds the
 * shared walk: visitObject reads one object's references (instance fields, array contents, or a
 * class's static fields, constants, interfaces, loader and superclass). visitReference then passes
 * each reference through matchesRoot and isNew before addNode records it. Subclasses differ only
 * in these hooks and in visitChildren, which supplies the objects for array contents. MapWalker
 * subclasses merge results into ReferenceNode buckets for collectReferences and collectSelected,
 * while RecordWalker and IncrementalWalker write matching objects into a SortedNodeList for
 * expandSelection.
 */
package com.zendeno.core.backref;

import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.collections.api.sets.LongSet;
import com.zendeno.core.collections.api.sets.IntSet;
import com.zendeno.core.collections.api.sets.IntHashSet;
import com.zendeno.core.util.factory.AllocationIdFactory;
import com.zendeno.core.analysis.HeapEntry;
import com.zendeno.core.analysis.HeapIndex;
import com.zendeno.core.analysis.HeapObject;
import com.zendeno.core.analysis.LabelEntry;
import com.zendeno.core.analysis.ReferenceVisitor;
import com.zendeno.core.analysis.SortedNodeList;
import com.zendeno.core.comm.commands.requests.GraphRequest;
import com.zendeno.core.comm.commands.requests.ReferenceRequest;
import com.zendeno.core.comm.commands.ReferenceDirection;
import com.zendeno.core.comm.data.AgentCommand;
import com.zendeno.core.comm.data.MarkedNodesResponse;
import com.zendeno.core.comm.data.ObjectNodesResponse;
import com.zendeno.core.comm.events.ProgressState;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.FieldEntry;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.heap.FieldType;
import com.zendeno.core.heap.HeapTag;
import com.zendeno.core.heap.HeapValueRecord;
import com.zendeno.core.heap.IndexedRef;
import com.zendeno.core.heap.ProfilingEvent;
import com.zendeno.core.heap.ReferenceNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ObjectGraphCollector {

    private HeapIndex store;

    public ObjectGraphCollector(HeapIndex store) {
        this.store = store;
    }

    /* -- Object graph construction -- */

    interface NodeCallback {
        void accept(HeapObject targetObject);
    }

    private abstract class NodeWalker {

        protected boolean includeAll;
        /**
         * One mutable key is reused for every reference; getOrCreateNode stores a copy, so the key
         * can be reset after each call.
         */
        private ProfilingEvent key = new ProfilingEvent();

        public NodeWalker(boolean includeAll) {
            this.includeAll = includeAll;
        }

        /**
         * Decides whether a reference's target is kept; array content skips this test because its
         * target is null.
         */
        protected abstract boolean matchesRoot(int root);

        /**
         * Returning false drops the key, either as a repeat or as outside a requested set.
         */
        protected abstract boolean isNew(ProfilingEvent key);

        protected abstract void visitChildren(HeapObject rootObject, NodeCallback callback) throws IOException;

        protected abstract void addNode(ProfilingEvent key, HeapObject node);

        /**
         * Dispatches on the entry type; any other type reports nothing.
         */
        void visitObject(int objectId) throws IOException {
            HeapObject hostObject = new HeapEntry(store.getEntry(objectId));

            switch(hostObject.getType()) {
                case INSTANCE: {
                    final ClassInfo classInfo = hostObject.getClassInfo();
                    store.readOutgoing(objectId, new ReferenceVisitor() {
                        @Override
                        public boolean visitReference(int targetId, int referenceIndex, boolean isStatic) {
                            // A failure on one reference is printed and the walk goes on with the
                            // next, since this override declares no checked exception.
                            try {
                                NodeWalker.this.visitReference(HeapTag.INSTANCE_FIELD, classInfo.getId(), referenceIndex, hostObject, (long) targetId);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    });
                } break;
                case ARRAY:  {
                    // Array contents are reported as one reference with field 0 and no target id,
                    // so visitReference records them through visitChildren or, with includeAll, as
                    // the array itself.
                    visitReference(HeapTag.CLASS_ARRAY_CONTENT, 0, 0, hostObject, null);
                } break;
                case CLASS: {
                    ClassDump dump = (ClassDump) store.getIdMap().getClassDump(objectId);
                    visitClassFields(dump);
                } break;
            }
        }

        /**
         * A null targetId marks array content. With includeAll the recorded object is the
         * referring rootObject; otherwise it is the target, or for array content whatever
         * visitChildren supplies. The key is set before isNew so that the test and the callback
         * both see this reference's tag, type and field.
         */
        public void visitReference(HeapTag tag, long typeId, int fieldId, HeapObject rootObject, Long targetId) throws IOException {
            if (targetId != null && !matchesRoot(targetId.intValue())) return;
            key.set(tag, typeId, fieldId);
            if (!isNew(key)) return;
            if (!includeAll && targetId == null) {
                visitChildren(rootObject, new NodeCallback() {
                    @Override
                    public void accept(HeapObject targetObject) {
                        if (targetObject == null) return;
                        addNode(key, targetObject);

                    }
                });
            } else {
                HeapObject targetObject = includeAll ? rootObject : getStore(ObjectGraphCollector.this).getEntry(targetId.intValue());
                if (targetObject != null) addNode(key, targetObject);
            }
        }

        /**
         * The field id used here is the position in getStaticFields, and the target is read from
         * the dump's data list at that same position. Entries of getStaticFields and
         * getInstanceFields on the dump are keyed CONSTANT and INTERFACES with field 0, so each
         * list collapses into one bucket per class.
         */
        private void visitClassFields(ClassDump dump) throws IOException {
            ClassInfo classInfo = dump.getClassInfo();

            ArrayList<FieldInfo> allFields = classInfo.getStaticFields();
            ArrayList<Long> data = (ArrayList<Long>) dump.getData();
            for (int i=0; i<allFields.size(); i++) {
                if (allFields.get(i).isStatic()) {
                    visitReference(HeapTag.STATIC_FIELD, classInfo.getId(), i, dump, data.get(i));
                }
            }
            for (FieldEntry field : dump.getStaticFields()) {
                visitReference(HeapTag.CONSTANT, classInfo.getId(), 0, dump, field.getValue());
            }
            for (IndexedRef field : dump.getInstanceFields()) {
                visitReference(HeapTag.INTERFACES, classInfo.getId(), 0, dump, field.getValue());
            }
            visitReference(HeapTag.CLASS_LOADER, classInfo.getId(), 0, dump, dump.getClassLoaderRef().getValue());

            // superclass
            if (classInfo.getSuperclass() != null) {
                // The superclass is reported only when its dump is found in the object map.
                ClassDump superDump = (ClassDump) store.getObjectMap().get(classInfo.getSuperclass());
                if (superDump != null) visitReference(HeapTag.SUPERCLASS, classInfo.getId(), 0, dump, superDump.getId());
            }
        }

    }

    /**
     * Merges each recorded object into the ReferenceNode for its key; by default every reference
     * counts and none is treated as a repeat.
     */
    abstract class MapWalker extends NodeWalker {

        protected Map<ProfilingEvent, ReferenceNode> nodes;

        public MapWalker(Map<ProfilingEvent, ReferenceNode> nodes, boolean includeAll) {
            super(includeAll);
            this.nodes = nodes;
        }

        @Override
        protected void addNode(ProfilingEvent key, HeapObject node) {
            getNode(key, nodes).addSample(isIncluded(), node);
        }

        protected boolean isIncluded() {
            return true;
        }

        @Override
        protected boolean isNew(ProfilingEvent key) {
            return true;
        }
    }

    /**
     * Used by collectSelected with one root at a time: only references that point at rootId are
     * kept. Without includeAll, seen lets each key count once per root and setRoot clears it; for
     * example, if two objects of one class both point at the root through the same field, the
     * second is dropped. With includeAll every reference counts, and isIncluded passes true to
     * addSample.
     */
    private class SingleRootWalker extends MapWalker {

        private int rootId;
        private Set<ProfilingEvent> seen = new HashSet<ProfilingEvent>();

        public SingleRootWalker(Map<ProfilingEvent, ReferenceNode> nodes, boolean includeAll) {
            super(nodes, includeAll);
        }

        public NodeWalker setRoot(int rootId) {
            this.rootId = rootId;
            if (!includeAll) seen.clear();
            return this;
        }

        @Override
        protected boolean matchesRoot(int objectId) {
            return objectId == rootId;
        }

        @Override
        protected boolean isNew(ProfilingEvent key) {
            return includeAll || seen.add(key);
        }

        @Override
        protected void visitChildren(HeapObject rootObject, NodeCallback callback) throws IOException {
            // Array content resolves to the root itself, so the bucket records the referenced
            // object.
            callback.accept(getStore(ObjectGraphCollector.this).getEntry(rootId));
        }

        @Override
        protected boolean isIncluded() {
            return includeAll;
        }
    }

    /**
     * Appends each kept object to output. isNew lets through only keys found in filter, so filter
     * is the set of reference kinds asked for; repeats are not removed here.
     */
    private class RecordWalker extends NodeWalker {

        private SortedNodeList output;
        private Set<ProfilingEvent> filter;

        public RecordWalker(boolean includeAll, SortedNodeList output, Set<ProfilingEvent> filter) {
            super(includeAll);
            this.output = output;
            this.filter = filter;
        }

        @Override
        protected void addNode(ProfilingEvent key, HeapObject node) {
            output.add(node, (int)node.getId());
        }

        @Override
        protected boolean matchesRoot(int objectId) {
            return true;
        }

        @Override
        protected void visitChildren(HeapObject rootObject, final NodeCallback callback) throws IOException {
            assert rootObject.getType() == FieldType.ARRAY;
            // Array content is expanded into each element the array references.
            getStore(ObjectGraphCollector.this).readOutgoing((int)rootObject.getId(), new ReferenceVisitor() {
                @Override
                public boolean visitReference(int targetId, int referenceIndex, boolean isStatic) throws IOException {
                    callback.accept(getStore(ObjectGraphCollector.this).getEntry(targetId));
                    return true;
                }
            });
        }

        @Override
        protected boolean isNew(ProfilingEvent key) {
            return filter.contains(key);
        }
    }

    /**
     * Incoming variant: the referrers of currentId are visited in turn, and only references to
     * currentId count. Without includeAll, the first kept reference sets hasNode and matchesRoot
     * then refuses the rest, so each root enters through a field reference at most once; with
     * includeAll every matching referrer is added.
     */
    private class IncrementalWalker extends RecordWalker {

        private boolean hasNode;
        private int currentId;

        public IncrementalWalker(boolean includeAll, SortedNodeList output, Set<ProfilingEvent> filter) {
            super(includeAll, output, filter);
        }

        /**
         * Must be called before the referrers of each root are visited, because it resets hasNode.
         */
        public void setCurrent(int objectId) {
            this.hasNode = false;
            this.currentId = objectId;
        }

        @Override
        protected void addNode(ProfilingEvent key, HeapObject node) {
            hasNode = true;
            super.addNode(key, node);
        }

        @Override
        protected void visitChildren(HeapObject rootObject, NodeCallback callback) throws IOException {
            // Array content resolves to the current root.
            callback.accept(getStore(ObjectGraphCollector.this).getEntry(currentId));
        }

        @Override
        protected boolean matchesRoot(int objectId) {
            return (!hasNode || includeAll) && currentId == objectId;
        }

        static boolean wasAdded(IncrementalWalker walker) {
            return walker.hasNode;
        }
    }

    /* -- Public API -- */

    private Map<ProfilingEvent, ReferenceNode> finishNodes(Map<ProfilingEvent, ReferenceNode> nodes) {
        // Clears each node's filter before the nodes are handed out.
        for (ReferenceNode node : nodes.values()) {
            node.clearFilter();
        }
        return nodes;
    }

    /**
     * Stores a new ProfilingEvent copy as the map key, because callers pass keys they go on
     * mutating (the walker key, dummyKey); keeping theirs would break the map's lookups once they
     * are reset.
     */
    private static ReferenceNode getOrCreateNode(ProfilingEvent event, Map<ProfilingEvent, ReferenceNode> nodes) {
        ReferenceNode result = nodes.get(event);
        if (result == null) {
            result = new ReferenceNode(event.getEventType(), event.getId(), event.getIndex());
            nodes.put(new ProfilingEvent(event.getEventType(), event.getId(), event.getIndex()), result);
        }
        return result;
    }

    /**
     * Outgoing view of a snapshot: every object, then every selected class, is walked with a
     * FullWalker, and references are merged into one ReferenceNode per key. Progress is the count
     * done over objects plus classes; for example, the 50th of 200 reports 25. java.lang.Class and
     * unnamed classes are skipped.
     */
    public AgentCommand collectReferences(int snapshotIndex) throws IOException {
        SortedNodeList nodes = store.getSnapshotRefs(snapshotIndex);
        Map<ProfilingEvent, ReferenceNode> target = new HashMap<ProfilingEvent, ReferenceNode>();
        NodeWalker indexWalker = new FullWalker(this, target, false);

        Collection<ClassInfo> selectedNodes = nodes.getSelectedNodes();
        final int sum = nodes.size() + selectedNodes.size();
        long i = 0;

        IntIterator reader = nodes.openCursor();
        while (reader.hasNext()) {
            int objectId = (int) reader.next();
            store.reportProgress(ProgressState.COLLECTING_DATA, ++i * 100 / sum);
            indexWalker.visitObject(objectId);
        }

        for (ClassInfo classInfo : selectedNodes) {
            if (classInfo == null || classInfo.getName() == null || classInfo.getName().equals("java.lang.Class")) continue;
            ClassDump dump = (ClassDump) store.getObjectMap().get(classInfo);
            if (dump != null) {
                store.reportProgress(ProgressState.COLLECTING_DATA, ++i * 100 / sum);
                indexWalker.visitClassFields(dump);
            }
        }

        return new ObjectNodesResponse(new ArrayList<ReferenceNode>(finishNodes(target).values()));
    }

    /**
     * Incoming view: for each snapshot object, the ids from its index reader are walked as
     * referrers, with SingleRootWalker set to that object, so only their references to it are
     * grouped. An id of -2 is not walked but puts the object into outgoing. After the loop, each
     * label whose object is in that set adds a sample under a key of the label's tag with type and
     * field 0, carrying the entry only when includeAll is false.
     */
    public AgentCommand collectSelected(GraphRequest data) throws IOException {
        LongSet outgoing = AllocationIdFactory.create(4);
        Map<ProfilingEvent, ReferenceNode> nodes = new HashMap<ProfilingEvent, ReferenceNode>();

        SortedNodeList snapshotRefs = store.getSnapshotRefs(data.getSnapshotIndex());
        boolean includeAll = data.isIncludeAll();
        SingleRootWalker childrenWalker = new SingleRootWalker(nodes, includeAll);
        final int sum = snapshotRefs.size();
        long i = 0;
        IntIterator refIterator = snapshotRefs.openCursor();
        while (refIterator.hasNext()) {
            int objectId = (int) refIterator.next();
            childrenWalker.setRoot(objectId);
            store.reportProgress(ProgressState.COLLECTING_DATA, ++i*100/sum);
            IntIterator childIterator = store.getIndexReader(objectId, true);
            while (childIterator.hasNext()) {
                int targetId = (int) childIterator.next();
                if (targetId == -2) {
                    outgoing.add(objectId);
                } else {
                    childrenWalker.visitObject(targetId);
                }
            }
        }
        ProfilingEvent dummyKey = new ProfilingEvent();
        for (LabelEntry label : store.getLabels()) {
            int objectId = (int) label.getObjectId();
            if (outgoing.contains(objectId)) {
                HeapEntry entry = includeAll ? null : store.getEntry(objectId);
                ReferenceNode node = getOrCreateNode(dummyKey.set(label.getTag(), 0L, 0), nodes);
                node.addSample(true, entry);
            }
        }
        finishNodes(nodes);
        return new MarkedNodesResponse(new ArrayList<ReferenceNode>(nodes.values()));
    }

    /**
     * INCOMING yields the referrers with includeAll, or without it the snapshot objects that have
     * at least one matching referrer. The other direction collects, through RecordWalker, the
     * targets of the snapshot objects and of the selected classes.
     */
    public SortedNodeList expandSelection(ReferenceRequest data) throws IOException {
        SortedNodeList snapshotRefs = store.getSnapshotRefs(data.getSnapshotIndex());
        final int sum = snapshotRefs.size();
        long i = 0;
        if (data.getDirection() == ReferenceDirection.INCOMING) {
            SortedNodeList result = store.newSnapshotRefs(data.isIncludeAll());
            IncrementalWalker walker = new IncrementalWalker(data.isIncludeAll(), result, data.getEvents());

            // Only method events change the work. With includeAll, an INSTANCES event switches to
            // gathering classes for filterRefs and scales this loop's progress to 50. Without
            // includeAll, their tags are collected so that labelled roots with no field match can
            // still be added.
            int factor = 100;
            Set<HeapTag> unselected = null;
            IntSet unselectedIds = null;
            List<HeapValueRecord> selectedIds = null;
            for (ProfilingEvent event : data.getEvents()) {
                if (!event.isMethodEvent()) continue;
                if (data.isIncludeAll()) {
                    if (event.getEventType() == HeapTag.INSTANCES) {
                        selectedIds = new ArrayList<HeapValueRecord>();
                        factor = 50;
                        break;
                    }
                } else {
                    if (unselected == null) {
                        unselectedIds = new IntHashSet();
                        unselected = new HashSet<HeapTag>();
                    }
                    unselected.add(event.getEventType());
                }
            }
            IntIterator itWriter = snapshotRefs.openCursor();
            while (itWriter.hasNext()) {
                store.reportProgress(ProgressState.COLLECTING_DATA, ++i * factor / sum);
                int rootId = (int) itWriter.next();
                walker.setCurrent(rootId);
                boolean foundMarker = false;
                IntIterator itReader = store.getIndexReader(rootId, true);
                while (itReader.hasNext()) {
                    int refId = (int) itReader.next();
                    if (refId == -2) {
                        foundMarker = true;
                        continue;
                    }
                    walker.visitObject(refId);
                }
                // foundMarker means the index reader gave -2 for this root. Then a class root adds
                // an INSTANCE record of its class id, or, in the other mode, the root is
                // remembered only if the walker added nothing for it.
                if (foundMarker) {
                    if (selectedIds != null) {
                        HeapEntry entry = store.getEntry(rootId);
                        if (entry.getType() == FieldType.CLASS && entry.getClassInfo() != null) {
                            selectedIds.add(new HeapValueRecord(FieldType.INSTANCE, entry.getClassInfo().getId()));
                        }
                    } else if (unselectedIds != null) {
                        if (!IncrementalWalker.wasAdded(walker)) {
                            unselectedIds.add(rootId);
                        }
                    }
                }
            }
            // A root is added for the first label that has a requested tag; removing it from
            // unselectedIds stops a later label from adding it again.
            if (unselectedIds != null) {
                for (LabelEntry label : store.getLabels()) {
                    int id = (int) label.getObjectId();
                    if (unselected.contains(label.getTag()) && unselectedIds.contains(id)) {
                        unselectedIds.remove(id);
                        result.add(store.getEntry(id), id);
                    }
                }
            }
            if (selectedIds != null) {
                store.filterRefs(result, selectedIds, 0, true, 50, 50);
            }
            return result;
        }else {
            int sum2 = sum + snapshotRefs.getSelectedNodes().size();
            SortedNodeList result = store.newSnapshotRefs(true);
            // This walk always runs with includeAll false, so array content is expanded into
            // elements and the targets, not the referring objects, are recorded.
            RecordWalker walker = new RecordWalker(false, result, data.getEvents());
            IntIterator itWriter = snapshotRefs.openCursor();
            while (itWriter.hasNext()) {
                store.reportProgress(ProgressState.COLLECTING_DATA, ++i * 100 / sum2);
                walker.visitObject((int) itWriter.next());
            }

            for (ClassInfo classInfo : snapshotRefs.getSelectedNodes()) {
                store.reportProgress(ProgressState.COLLECTING_DATA, ++i * 100 / sum2);
                ClassDump classDump = (ClassDump)store.getObjectMap().get(classInfo);
                if (classDump != null) walker.visitObject((int)classDump.getId());
            }
            return result;
        }
    }

    /**
     * Package-level accessors that let FullWalker and the inner walkers reach private members.
     */
    static HeapIndex getStore(ObjectGraphCollector collector) {
        return collector.store;
    }

    static ReferenceNode getNode(ProfilingEvent key, Map<ProfilingEvent,ReferenceNode> nodes) {
        return ObjectGraphCollector.getOrCreateNode(key, nodes);
    }

    static ProfilingEvent getKey(NodeWalker instance) {
        return instance.key;
    }
}
