/*
 * Groups the objects reachable from a class's instances, or from a node's outgoing set, into child
 * nodes keyed by class, instance id or field kind. It builds a heap reference tree one level at a
 * time. aggregateClassTree seeds a root node from a class's object set. computeForNode expands a
 * node lazily and then computes each new child's incoming set through the inherited mergeInto.
 * That merge walks back to the terminal node by repeatedly calling aggregateInto, which runs
 * AggregatingFilter over records and can follow further records with InstanceFilter. Instances of
 * an already merged class are gathered under one recursive node through an explicit stack.
 */
package com.zendeno.core.aggregation;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.model.progress.ProgressPhase;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassRecord;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.array.memory.IntList;
import com.zendeno.core.dump.outgoing.RecordEntry;
import com.zendeno.core.analysis.outgoing.RecordVisitor;
import com.zendeno.core.model.snapshot.aggregate.AggregateList;
import com.zendeno.core.model.snapshot.aggregate.AggregateKey;
import com.zendeno.core.model.snapshot.aggregate.AggregateTree;
import com.zendeno.core.util.sequence.IntIterator;
import com.zendeno.core.util.sequence.IntSequence;
import com.zendeno.core.util.sequence.sets.IntHashSet;
import com.zendeno.core.util.sequence.sets.IntSet;
import com.zendeno.core.util.collections.file.IntBlockFile;
import com.zendeno.core.util.collections.IntFilter;
import com.zendeno.core.util.collections.SpillingIntSet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Raw subclass of ReferenceAggregator; it uses IntFilter-based collectors, bridged to the generic
 * signatures by the overrides at the end.
 */
class InstanceAggregator extends ReferenceAggregator {

    public InstanceAggregator(HeapAnalysis profiler) {
        super(profiler);
    }

    /**
     * Builds the first tree level for the class with the given id. Children are grouped from every
     * object in the class's object set, and the root's incoming data goes to a temporary block
     * file.
     */
    public AggregateTree aggregateClassTree(int classId, boolean isWithOutgoing) throws IOException {
        // The reference index is prepared before any record or item lookup in the aggregation
        // below.
        profiler.getRefIndex().prepare();

        IntBlockFile incomingData = IntBlockFile.createTemporaryNamed("jmi", true);
        HeapObjectSet objectSet = profiler.getObjectSet(classId);

        RootNode rootNode = new RootNode(
                incomingData, objectSet, RootNode.ReferenceKind.INCOMING, true, isWithOutgoing);

        // The object set keeps the root node so that the root can be closed together with the set,
        // which holds the temporary file for as long as the set lives.
        objectSet.retainCloseable(rootNode);

        // Passing a NodeBuffer records a representative per child, and the null callback means
        // children get no incoming computation at this level.
        aggregateChildren(rootNode, objectSet.getObjects(), new NodeBuffer(), null);
        return new AggregateTree(rootNode.getChildren());
    }

    /**
     * Children are computed at most once per node, and later calls reuse the cached list. The
     * callback runs mergeInto on the new children so that their incoming sets are narrowed along
     * the path to the terminal node.
     */
    public AggregateList computeForNode(HeapNode node) throws IOException {
        if (node.getChildren() == null) {
            aggregateChildren(node, node.getOutgoingSet(), null, list -> mergeInto(list, node));
        }

        return new AggregateList(node.getChildren());
    }

    private void aggregateChildren(
            HeapNode node, IntSequence indexes, NodeBuffer buffer, NodeMerger.MergeCallback callBack) throws IOException {
        // Progress share for this level is 100/(depth+1), so a terminal root gets the full 100.
        int base = closeChildren(node);
        int size = indexes.size();

        long counter = 0;

        Map<AggregateKey, HeapNode> currentNodes = new HashMap<>();
        HeapNode alternateRoot = null;
        try {
            NodeHeader nodeKey = new NodeHeader();
            // Nonzero only for an AGGREGATED_INSTANCE node while the system property is on.
            // Records whose id equals it are routed to the recursive node rather than to new
            // children.
            long mergedInstancesCount = NodeMerger.getMergedCount(node);
            boolean isWithOutGoing = node.getRoot().isWithOutgoing();

            IntHashSet fieldBuffer = new IntHashSet();
            try (IntList stack = new IntList()) {
                IntIterator it = indexes.iterator();
                while (it.hasNext()) {
                    // counter is a long so that counter*base cannot overflow. For example, with
                    // base 100 and 200 indexes, the 50th index reports 50*100/200 = 25. An empty
                    // sequence never enters the loop, so size 0 is never divided by.
                    profiler.reportProgress(ProgressPhase.COLLECTING_DATA, ++counter * base / size);
                    alternateRoot = collectNodes(it.next(), node, buffer, currentNodes, alternateRoot,
                            stack, fieldBuffer, isWithOutGoing, mergedInstancesCount, nodeKey);

                    // Indexes pushed by collectNodes for merged instances are expanded right away
                    // under the same parent, so their references end up in the same child map.
                    while (!stack.isEmpty()) {
                        alternateRoot = collectNodes(stack.pop(), node, buffer, currentNodes, alternateRoot,
                                stack, fieldBuffer, isWithOutGoing, mergedInstancesCount, nodeKey);
                    }
                }
            }

            // Field-based children are built only after every index is visited, because
            // fieldBuffer must be complete by then.
            aggregateFieldRefs(fieldBuffer, node, buffer != null, currentNodes, nodeKey);
            NodeMerger.mergeNodes(currentNodes, node, alternateRoot, callBack);
        } finally {
            if (alternateRoot != null) {
                alternateRoot.clearBuffer();
            }
            currentNodes.values().forEach(HeapNode::clearBuffer);
        }
    }

    /**
     * Visits every reference of one record and files each target under a child keyed by class id,
     * by instance id (address or class id) or under the recursive node. The recursive node is
     * returned so that the caller can carry it across calls.
     */
    private HeapNode collectNodes(
            int index, HeapNode parent, NodeBuffer buffer, Map<AggregateKey, HeapNode> currentNodes, HeapNode alternateRoot,
            IntList stack, IntSet refSet, boolean isWithOutGoing, long mergedInstancesCount, NodeHeader nodeKey) throws IOException {
        // The buffer is reset per source record, so each child gets the current index as
        // representative at most once for that record.
        if (buffer != null) {
            buffer.reset();
        }
        for (IntIterator it = profiler.getItemAt(index, true); it.hasNext(); ) {
            int i2 = it.next();
            // Targets consumed by visitReference, and self references, never become children.
            if (!visitReference(index, i2, parent, buffer, refSet, currentNodes, nodeKey) || i2 == index) {
                continue;
            }
            RecordEntry classEntry = profiler.getEntryAt(i2);

            ClassData object = classEntry.getObject();
            if (object == null) {
                continue;
            }
            if (classEntry.getKind() != HeapObjectType.CLASS) {
                long objectId = isWithOutGoing ? object.getAddress() : object.getClassId();
                // Instances of the merged class are followed transitively under a recursive node
                if (mergedInstancesCount != 0 && objectId == mergedInstancesCount) {
                    // Created once per aggregation, with the parent's id, address and depth, and
                    // seeded with the parent's outgoing set.
                    if (alternateRoot == null) {
                        alternateRoot = new HeapNode(parent, ReferenceType.AGGREGATED_CLASS_RECURSIVE,
                                parent.getObjectId(), parent.getAddress(), parent.getDepth());
                        alternateRoot.initBufferWith(parent.getOutgoingSet());
                    }
                    if (alternateRoot.isBuffered(i2)) {
                        // The index is pushed only when isBuffered returns true for it, and the
                        // caller then expands its references in the same pass.
                        stack.push(i2);
                    }
                    continue;
                }
                nodeKey.assign(ReferenceType.AGGREGATED_INSTANCE, objectId, 0, 0);
                HeapNode refNode = nodeFor(currentNodes, parent, nodeKey, buffer, index);
                // The return value is ignored, so the call is made only to record i2 in the
                // child's buffer.
                refNode.isBuffered(i2);
                continue;
            }
            // Class objects are grouped by their class id whether or not outgoing mode is on.
            nodeKey.assign(ReferenceType.AGGREGATED_CLASS, object.getClassId(), 0, 0);
            HeapNode refNode = nodeFor(currentNodes, parent, nodeKey, buffer, index);
            refNode.isBuffered(i2);
        }
        return alternateRoot;
    }

    protected IntFilter createQuery() {
        // Sized by the profiler's next id, so it can hold any record index.
        return new SpillingIntSet(profiler.getNextId());
    }

    /**
     * Collects into out the indexes that lead from indexes toward filterNode. Each record goes
     * through AggregatingFilter, and for wrapper nodes the results are then expanded with
     * InstanceFilter.
     */
    protected void aggregateInto(
            IntSequence indexes, HeapNode parent, HeapNode filterNode, IntFilter out) throws IOException {
        // The class object is added once when the target level is a class node or the terminal
        // node.
        boolean needsFirst = filterNode.getType() == ReferenceType.AGGREGATED_CLASS || filterNode.isTerminal();
        AggregatingFilter visitor = new AggregatingFilter(
                profiler, out, needsFirst, parent.getType() == ReferenceType.AGGREGATED_CLASS,
                parent.getObjectId(), parent.getRoot().isWithOutgoing());
        IntIterator it = indexes.iterator();
        while (it.hasNext()) {
            int index = it.next();
            profiler.visitRecord(index, visitor);
        }

        if (filterNode.isWrapper()) {
            // The work stack starts as a copy of everything collected so far and is drained until
            // empty.
            try (IntList emptyIndexes = new IntList(out)) {
                InstanceFilter instanceFilter = new InstanceFilter(emptyIndexes,
                        out, filterNode.getObjectId(), filterNode.getRoot().isWithOutgoing());
                while (!emptyIndexes.isEmpty()) {
                    profiler.visitRecord(emptyIndexes.pop(), instanceFilter);
                }
            }
        }
    }

    @Override
    protected void writeInstanceKey(NodeHeader nodeKey, long classId) {
        nodeKey.assign(ReferenceType.AGGREGATED_INSTANCE, classId, 0, 0);
    }

    /**
     * Accepts only non-class records whose id, address or class id, equals classId. For accepted
     * records, any reference already present in the query is pushed for another visit.
     */
    private static class InstanceFilter extends RecordVisitor {

        private final IntFilter query;
        private final long classId;
        private final IntList collector;
        private final boolean useAlternateId;

        public InstanceFilter(IntList collector, IntFilter query, long classId, boolean useAlternateId) {
            this.collector = collector;
            this.query = query;
            this.classId = classId;
            this.useAlternateId = useAlternateId;
        }

        @Override
        public boolean visitEntry(RecordEntry entry) throws IOException {
            ClassData object = entry.getObject();

            if (entry.getKind() == HeapObjectType.CLASS || object == null ||
                    (useAlternateId ? object.getAddress() : object.getClassId()) != classId) {
                return false;
            }

            return true;
        }

        @Override
        public boolean visitRef(int obj, int record, boolean flag) throws IOException {
            if (query.contains(obj)) {
                collector.push(obj);
            }
            return true;
        }
    }

    /**
     * Filters records against targetId. In class mode, only the matching class record is expanded,
     * through ReferenceCollector. In instance mode, only instances with a matching id are
     * accepted, and their references go to the sink.
     */
    private static class AggregatingFilter extends RecordVisitor implements ReferenceCollector.IndexSink {

        private final ReferenceCollector nodeFilter;
        private final HeapAnalysis profiler;
        /**
         * Not final: it is cleared after the first match, so it covers every record visited by one
         * filter instance.
         */
        private boolean needsFirst;
        private final boolean classMode;
        private final long targetId;
        private final boolean useLongIds;
        private final IntFilter sink;

        public AggregatingFilter(HeapAnalysis profiler, IntFilter sink, boolean needsFirst, boolean classMode,
                                 long targetId, boolean useLongIds) {
            this.sink = sink;
            this.nodeFilter = new ReferenceCollector(profiler);
            this.profiler = profiler;
            this.needsFirst = needsFirst;
            this.classMode = classMode;
            this.targetId = targetId;
            this.useLongIds = useLongIds;
        }

        @Override
        public boolean visitEntry(RecordEntry entry) throws IOException {
            ClassData object = entry.getObject();
            if (object == null) {
                return false;
            }

            if (entry.getKind() == HeapObjectType.CLASS) {
                // The class map lookup may miss, and in that case no references are collected for
                // the class.
                if (classMode && object.getClassId() == targetId) {
                    ClassRecord classRecord = profiler.getClassMap().get(object);
                    if (classRecord != null) {
                        nodeFilter.collectReferences(classRecord, this);
                    }
                }
            } else if (classMode || (useLongIds ? object.getAddress() : object.getClassId()) != targetId) {
                return false;
            } else {
                // The class object itself is added only for the first matching instance
                if (needsFirst) {
                    needsFirst = false;

                    ClassRecord classRecord = profiler.getClassMap().get(object);
                    if (classRecord != null) {
                        sink.add((int) classRecord.getId());
                    }
                }
                return true;
            }

            return false;
        }

        @Override
        public boolean visitRef(int target, int source, boolean isWeak) throws IOException {
            // A target of -1 is never added to the sink.
            if (target != -1) {
                sink.add(target);
            }
            return true;
        }

        @Override
        public void add(int index) throws IOException {
            sink.add(index);
        }
    }

    /**
     * The cast holds when out comes from createCollector, which always returns a SpillingIntSet.
     */
    @Override
    protected void aggregateInto(IntSequence indexes, HeapNode rootNode, HeapNode node, IntSequence out) throws IOException {
        aggregateInto(indexes, rootNode, node, (IntFilter) out);
    }

    @Override
    protected IntSequence createCollector() {
        return createQuery();
    }
}
