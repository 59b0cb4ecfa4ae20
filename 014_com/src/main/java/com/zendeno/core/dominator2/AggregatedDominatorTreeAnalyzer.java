/*
 * Groups the heap objects of one type by the class or instance key of their immediate dominators,
 * one tree level at a time. computeDominators builds the first level from the type's object set,
 * and computeForNode expands a node lazily from its outgoing set. Both go through aggregateInto,
 * which calls visitObject for each object and hands the resulting key map to NodeMerger. When a
 * dominator shares the parent's merge key, the chain is climbed through the expand stack and
 * collected under a recursive wrapper node. traverseChildren works the other way, reading
 * dominated lists to collect the objects that belong to a given node.
 */
package com.zendeno.core.dominator2;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.analysis.HeapTask.HeapTaskType;
import com.zendeno.core.aggregation.AggregationUtil;
import com.zendeno.core.aggregation.AggregatorBase;
import com.zendeno.core.aggregation.HeapNode;
import com.zendeno.core.aggregation.NodeHeader;
import com.zendeno.core.aggregation.NodeMerger;
import com.zendeno.core.aggregation.RootNode;
import com.zendeno.core.array.memory.IntList;
import com.zendeno.core.dominator.DominatorBuilder;
import com.zendeno.core.dominator.DominatorFile;
import com.zendeno.core.dump.outgoing.RecordEntry;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.model.progress.ProgressPhase;
import com.zendeno.core.model.snapshot.aggregate.AggregateKey;
import com.zendeno.core.model.snapshot.aggregate.AggregateList;
import com.zendeno.core.model.snapshot.aggregate.AggregateResult;
import com.zendeno.core.util.collections.file.IntBlockFile;
import com.zendeno.core.util.sequence.IntIterator;
import com.zendeno.core.util.sequence.IntSequence;
import com.zendeno.core.util.sequence.array.NodeAnnotation;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class AggregatedDominatorTreeAnalyzer extends AggregatorBase {

    /**
     * Dominator index requested in the constructor; when the analysis yields none it is null, and
     * computeDominators then returns an empty result.
     */
    private final DominatorFile referenceIndex2;

    public AggregatedDominatorTreeAnalyzer(HeapAnalysis analysis) {
        super(analysis);
        analysis.requestTask(HeapTaskType.DOMINATOR_TREE);
        referenceIndex2 = analysis.getDominatorTree();
    }

    public AggregateResult computeDominators(int typeId, boolean orderByObjectId) throws IOException {
        if (referenceIndex2 == null) {
            return new AggregateResult(Collections.emptyList());
        }
        profiler.getProgressTracker().reset();
        IntBlockFile indexFile = IntBlockFile.createTemporaryNamed("jmd", true);
        HeapObjectSet objects = profiler.getObjectSet(typeId);
        RootNode globalNode = new RootNode(indexFile, objects, RootNode.ReferenceKind.DOMINATOR, true, orderByObjectId);
        objects.retainThirdCloseable(globalNode);
        // Top-level children whose type is a root type reuse their outgoing set as their incoming
        // set when the nodes are merged.
        aggregateInto(globalNode, objects.getObjects(), set -> set.stream()
                .filter(child -> child.getType().isRootType())
                .forEach(HeapNode::useOutgoingAsIncoming));
        return new AggregateResult(globalNode.getChildren());
    }

    public AggregateList computeForNode(HeapNode node) throws IOException {
        // A node is expanded only once: any non-null child list, even the empty one set by the
        // finishers below, counts as done, so a DOMINATOR_ROOT node never gets children.
        if (node.getChildren() == null) {
            aggregateInto(node, node.getOutgoingSet(), list -> mergeInto(list, node));
        }
        return new AggregateList(node.getChildren());
    }

    @Override
    protected boolean isCollapsible() {
        return true;
    }

    /**
     * Finisher for the DOMINATOR_ROOT node under a terminal parent: it prepares only the outgoing
     * set and gives the node an empty child list so that it stays a leaf.
     */
    private static final Consumer<HeapNode> simpleFinisher = node -> {
        node.initOutgoing();
        node.setChildren(Collections.emptyList());
    };

    /**
     * Finisher for the DOMINATOR_ROOT node under a non-terminal parent; it does what
     * simpleFinisher does and also resets the incoming set.
     */
    private static final Consumer<HeapNode> resetFinisher = node -> {
        node.initIncoming();
        node.initOutgoing();
        node.setChildren(Collections.emptyList());
    };

    protected NodeAnnotation newReferenceStack() {
        return new IntList();
    }

    /**
     * Collects into referenceStack the dominated objects that belong to parentDescription. For a
     * terminal node, everything dominated by each reference is taken. Otherwise only dominated
     * objects carrying the node's key are taken. For a wrapper node each match is also pushed on
     * expand and its own dominated list is scanned, so a whole chain of same-key objects is
     * flattened. While draining, recurse is passed as true, so matches found there keep expanding;
     * a non-wrapper node never fills expand.
     */
    protected void traverseChildren(IntSequence referenceList, HeapNode parent, HeapNode parentDescription, NodeAnnotation referenceStack) throws IOException {
        if (parentDescription.isTerminal()) {
            for (IntIterator iterator1 = referenceList.iterator(); iterator1.hasNext();) {
                int ref = iterator1.next();
                NodeAnnotation expandList = (NodeAnnotation)referenceStack;
                expandList.addAll(referenceIndex2.readDominated(ref));
            }
        } else {
            try (IntList expand = new IntList()) {
                boolean recurse = parentDescription.isWrapper();
                boolean class1 = parentDescription.getType() == ReferenceType.AGGREGATED_CLASS;
                long address = parentDescription.getObjectId();
                // The root's isWithOutgoing flag decides, through sizeOf, whether addresses or
                // class ids are compared against the node's object id.
                boolean orderByObjectId = parentDescription.getRoot().isWithOutgoing();
                for (IntIterator iterator = referenceList.iterator(); iterator.hasNext();) {
                    int ref = iterator.next();
                    visitReferences(ref, referenceStack, expand, orderByObjectId, recurse, class1, address);
                }
                while (!expand.isEmpty()) {
                    int next = expand.pop();
                    visitReferences(next, referenceStack, expand, orderByObjectId, true, class1, address);
                }
            }
        }
    }

    private void visitReferences(
            int ref, IntSequence referenceStack, IntList expand,
            boolean orderByObjectId, boolean recurse, boolean class1, long address) throws IOException {

        // A CLASS entry matches only when class1 is set and its class id equals address. Any other
        // entry matches only when class1 is clear and its sizeOf key equals address. A class entry
        // without data never matches; a non-class entry without data has key 0.
        for (int dominated : referenceIndex2.readDominated(ref)) {
            RecordEntry child = profiler.getEntryAt(dominated);
            ClassData childData = child.getObject();
            if (child.getKind() == HeapObjectType.CLASS) {
                if (class1) {
                    if (childData != null && childData.getClassId() == address) {
                        referenceStack.add(dominated);
                    }
                }
            } else {
                if (!class1) {
                    long childAddress = sizeOf(childData, orderByObjectId);
                    if (childAddress == address) {
                        referenceStack.add(dominated);
                        if (recurse) {
                            expand.add(dominated);
                        }
                    }
                }
            }
        }
    }

    // dominators that match the parent's merge address are collected in a recursive wrapper node

    private HeapNode visitObject(int current, Map<AggregateKey, HeapNode> map, NodeHeader header,
                                 HeapNode parent, boolean isLast, long mergeAddress,
                                 boolean orderByObjectId, HeapNode wrapper, IntList expand) throws IOException {

        // Files current under the group of its immediate dominator and returns the wrapper, which
        // is created here when first needed. Objects dominated directly by the root all go as
        // objects into one DOMINATOR_ROOT node. A class dominator groups by its class id (0
        // without data), and an instance dominator groups by its sizeOf key. When that key equals
        // a non-zero mergeAddress, the dominator is instead pushed on expand if wrapper.isBuffered
        // reports true, and the caller visits it next.
        int dominator = referenceIndex2.readDominator(current);
        if (dominator == DominatorBuilder.ROOT_ID) {
            header.assign(ReferenceType.DOMINATOR_ROOT, 0, 0, 0);
            Consumer<HeapNode> finisher = isLast ? simpleFinisher :  resetFinisher;
            AggregationUtil.getOrCreateNode(map, parent, header, finisher).addObject(current);
        } else {
            RecordEntry child1 = profiler.getEntryAt(dominator);
            ClassData childData = child1.getObject();
            if (child1.getKind() != HeapObjectType.CLASS) {
                long childAddress = sizeOf(childData, orderByObjectId);
                if (mergeAddress != 0 && childAddress == mergeAddress) {
                    if (wrapper == null) {
                        wrapper = new HeapNode(parent, ReferenceType.AGGREGATED_CLASS_RECURSIVE,
                                parent.getObjectId(), parent.getAddress(), parent.getDepth());
                        wrapper.initBufferWith(parent.getOutgoingSet());
                    }
                    // Example: with mergeAddress 42, object A whose dominator B has key 42 pushes
                    // B on expand. Visiting B, whose dominator C has key 7, then files B under
                    // instance group 7.
                    if (wrapper.isBuffered(dominator)) {
                        expand.add(dominator);
                    }
                } else {
                    addAggregate(current, dominator, ReferenceType.AGGREGATED_INSTANCE, childAddress, map, header, parent, isLast);
                }
            } else {
                long objectId1 = childData != null ? childData.getClassId() : 0;
                addAggregate(current, dominator, ReferenceType.AGGREGATED_CLASS, objectId1, map, header, parent, isLast);
            }
        }
        return wrapper;
    }

    private void addAggregate(int current, int dominator, ReferenceType typeInstance, long address,
                              Map<AggregateKey, HeapNode> map, NodeHeader header, HeapNode parent, boolean isLast) {
        header.assign(typeInstance, address, 0, 0);
        // Groups made here use AggregatorBase.nodeReset as their finisher. Only under a terminal
        // parent is current stored as representative, so a later object replaces an earlier one.
        // The dominator is passed to the group's isBuffered, whose result is not used.
        HeapNode node = AggregationUtil.getOrCreateNode(map, parent, header, AggregatorBase.nodeReset);
        if (isLast) {
            node.setRepresentative(current);
        }
        node.isBuffered(dominator);
    }

    private void aggregateInto(HeapNode parent, IntSequence sequence, NodeMerger.MergeCallback grandChildFinisher) throws IOException {
        // closeChildren's return value scales the progress: with pct 100 and 400 objects, the
        // 200th object reports 50. count is long so count * pct cannot overflow, and an empty
        // sequence never reaches the division.
        int pct = closeChildren(parent);
        int size = sequence.size();
        long count = 0;
        Map<AggregateKey, HeapNode> map = new HashMap<>();
        HeapNode wrapper = null;
        try {
            NodeHeader header = new NodeHeader();
            boolean isLast = parent.isTerminal();
            try (IntList expand = new IntList()) {
                // A merge key of 0 turns off the same-key climbing in visitObject.
                long mergeAddress = NodeMerger.getMergedCount(parent);
                boolean orderByObjectId = parent.getRoot().isWithOutgoing();
                for (IntIterator iterator = sequence.iterator(); iterator.hasNext(); ) {
                    profiler.reportProgress(ProgressPhase.COLLECTING_DATA, ++count * pct / size);
                    int current = iterator.next();
                    wrapper = visitObject(current, map, header, parent, isLast, mergeAddress, orderByObjectId, wrapper, expand);
                    // expand only receives entries once wrapper exists, so the wrapper returned by
                    // these calls is the same one and can be dropped. Draining before the next
                    // object lets each object's climb finish on its own.
                    while (!expand.isEmpty()) {
                        visitObject(expand.pop(), map, header, parent, isLast, mergeAddress, orderByObjectId, wrapper, expand);
                    }
                }
            }
            // The key map and the wrapper, if one was made, become the parent's children, with
            // grandChildFinisher passed on to the merge.
            NodeMerger.mergeNodes(map, parent, wrapper, grandChildFinisher);
        } finally {
            // Buffers are cleared in finally, so a pass that throws still releases the wrapper's
            // and the groups' buffered data.
            if (wrapper != null) {
                wrapper.clearBuffer();
            }
            map.values().forEach(HeapNode::clearBuffer);
        }
    }

    /**
     * Grouping key of an object: its address when orderByObjectId is set, otherwise its class id;
     * missing data gives 0.
     */
    private static long sizeOf(ClassData data, boolean orderByObjectId) {
        if (data == null) {
            return 0;
        }
        return orderByObjectId ? data.getAddress() : data.getClassId();
    }

    @Override
    protected IntSequence createCollector() {
        return newReferenceStack();
    }

    @Override
    protected void collectChildren(IntSequence referenceList, HeapNode parent, HeapNode parentDescription, IntSequence collector) throws IOException {
        // The cast relies on collector having been made by createCollector, which returns a
        // NodeAnnotation.
        traverseChildren(referenceList, parent, parentDescription, (NodeAnnotation)collector);
    }
}
