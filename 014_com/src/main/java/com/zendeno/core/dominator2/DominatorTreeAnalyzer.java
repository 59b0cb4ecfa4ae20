/*
 * Builds a complete aggregated dominator tree in one pass. For each object of the chosen type,
 * computeDominators reads the whole dominator chain up to the root. It then walks that chain from
 * the root side down through addReference, creating or reusing one aggregation node per class or
 * instance key, and ends in an OBJECTS_IN_SET leaf. Once all objects are placed, propagateUp turns
 * each node's key map into its child list, and closeChildren packs the outgoing sets of a node's
 * children. computeForNode repeats that packing for nodes opened later.
 */
package com.zendeno.core.dominator2;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.analysis.HeapTask.HeapTaskType;
import com.zendeno.core.aggregation.HeapNode;
import com.zendeno.core.aggregation.NodeHeader;
import com.zendeno.core.aggregation.RootNode;
import com.zendeno.core.dominator.DominatorBuilder;
import com.zendeno.core.dominator.DominatorFile;
import com.zendeno.core.dump.outgoing.RecordEntry;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.model.progress.ProgressPhase;
import com.zendeno.core.model.snapshot.aggregate.AggregateList;
import com.zendeno.core.model.snapshot.aggregate.AggregateTreeResult;
import com.zendeno.core.util.collections.BlockPool;
import com.zendeno.core.util.collections.MemoryIntSequence;
import com.zendeno.core.util.collections.ObjectStack;
import com.zendeno.core.util.collections.file.IntBlockFile;
import com.zendeno.core.util.sequence.IntIterator;
import com.zendeno.core.util.sequence.IntSequence;
import com.zendeno.core.util.sequence.array.ArrayIntSequence;
import com.zendeno.core.util.sequence.packed.PackedIntSequence;
import com.zendeno.core.util.sequence.packed.SequenceStore;

import java.io.IOException;
import java.util.Collections;

public class DominatorTreeAnalyzer {

    private final DominatorFile referenceIndex;
    private final HeapAnalysis snapshot;

    public DominatorTreeAnalyzer(HeapAnalysis snapshot) {
        this.snapshot = snapshot;
        snapshot.requestTask(HeapTaskType.DOMINATOR_TREE);
        referenceIndex = snapshot.getDominatorTree();
    }

    public AggregateTreeResult computeDominators(int typeId, boolean orderByObjectId) throws IOException {
        if (referenceIndex == null) {
            return new AggregateTreeResult(Collections.emptyList());
        }
        snapshot.getProgressTracker().reset();
        IntBlockFile indexFile = IntBlockFile.createTemporaryNamed("jmd", true);
        HeapObjectSet objects = snapshot.getObjectSet(typeId);
        RootAggregationNode globalNode = new RootAggregationNode(indexFile, objects, RootNode.ReferenceKind.DOMINATOR_FROM_ROOT, orderByObjectId);
        snapshot.registerRoot(globalNode);
        ArrayIntSequence dominatedStack = new ArrayIntSequence();
        NodeHeader header = new NodeHeader();
        IntSequence allObjects = objects.getObjects();
        int size = allObjects.size();
        long count = 0;
        for (IntIterator iterator = allObjects.iterator(); iterator.hasNext();) {
            // Progress runs from 0 to 100; count is long so count * 100 stays exact, and an empty
            // set never reaches the division.
            snapshot.reportProgress(ProgressPhase.COLLECTING_DATA, ++count * 100 / size);
            int objectNo = iterator.next();
            int dominator = referenceIndex.readDominator(objectNo);
            // The stack is filled from the immediate dominator upward, so reading it from the end
            // descends from the root-side dominator toward the object.
            while (dominator != DominatorBuilder.ROOT_ID) {
                dominatedStack.add(dominator);
                dominator = referenceIndex.readDominator(dominator);
            }
            AggregationNode current = globalNode;
            for (int i = dominatedStack.size() - 1; i >= 0; i--) {
                int dominator2 = dominatedStack.get(i);
                current = addReference(objectNo, dominator2, current, orderByObjectId, header, snapshot);
            }
            dominatedStack.clear();
            // The leaf is shared by every object that follows the same chain of keys. Its
            // representative is the last such object seen, and no objects are added to it.
            header.assign(ReferenceType.OBJECTS_IN_SET, 0, 0, 0);
            AggregatingNode leaf = current.getOrCreateChild(header);
            leaf.setRepresentative(objectNo);
        }
        // This has to come before closeChildren, because child lists exist only after the key maps
        // are drained.
        propagateUp(globalNode);
        closeChildren(globalNode);
        return new AggregateTreeResult(globalNode.getChildren());
    }

    public AggregateList computeForNode(HeapNode node) throws IOException {
        closeChildren(node);
        return new AggregateList(node.getChildren());
    }

    static void closeChildren(HeapNode node) {
        // Does work only when markVisited returns true. Each child's outgoing set is copied into a
        // packed sequence, or into an in-memory one if packing runs out of memory. The copy is
        // then loaded into the child, and the temporary store is closed in either case. A
        // wrapper's nested node then shares the wrapper's incoming set.
        if (node.markVisited()) {
            for (HeapNode child : node.getChildren()) {
                IntSequence outgoingSet = child.getOutgoingSet();
                if (outgoingSet != null) {
                    SequenceStore set = null;
                    try {
                        try {
                            set = new PackedIntSequence(outgoingSet);
                        } catch (OutOfMemoryError err) {
                            set = new MemoryIntSequence(outgoingSet);
                        }
                        child.loadOutgoing(set);
                    } finally {
                        BlockPool.closeQuietly(set);
                    }
                }
            }
            if (node.isWrapper()) {
                HeapNode nested = node.getChildren().get(0);
                nested.shareIncoming(node);
            }
        }
    }

    static void propagateUp(RootAggregationNode root) {
        // Uses an explicit stack rather than recursion, so the depth of the dominator tree does
        // not use up call-stack frames.
        ObjectStack<AggregationNode> stack = new ObjectStack<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            AggregationNode current = stack.pop();
            stack.pushAll(current.drainChildren());
        }
    }

    static AggregationNode addReference(
            int objectId, int dominator, AggregationNode parent,
            boolean orderByObjectId, NodeHeader header,
            HeapAnalysis snapshot
            ) throws IOException {

        // Moves one level down for this dominator and returns the new parent. A dominator without
        // data is skipped and parent comes back unchanged. A class dominator opens a class group.
        // An instance whose key equals the parent's object id adds no level: under an instance
        // group the parent is nested into a recursive wrapper, under a class group an instance
        // group with that key is used, and under any other type the parent stays. Any other
        // instance opens an instance group.
        RecordEntry child = snapshot.getEntryAt(dominator);
        ClassData data = child.getObject();
        if (data != null) {
            long address = orderByObjectId ? data.getAddress() : data.getClassId();
            if (child.getKind() == HeapObjectType.CLASS) {
                header.assign(ReferenceType.AGGREGATED_CLASS, address, 0, 0);
                parent = parent.getOrCreateChild(header);
            } else if (parent.getObjectId() == address) {
                if (parent.getType() == ReferenceType.AGGREGATED_INSTANCE) {
                    parent = parent.nestRecursive();
                } else if (parent.getType() == ReferenceType.AGGREGATED_CLASS) {
                    header.assign(ReferenceType.AGGREGATED_INSTANCE, address, 0, 0);
                    parent = parent.getOrCreateChild(header);
                }
            } else {
                header.assign(ReferenceType.AGGREGATED_INSTANCE, address, 0, 0);
                parent = parent.getOrCreateChild(header);
            }
            try {
                parent.addObject(dominator);
                // Recursive wrapper nodes keep no representative. When the node is a wrapper, the
                // dominator is also added to its nested node, which becomes the parent returned.
                if (parent.getType() != ReferenceType.AGGREGATED_CLASS_RECURSIVE) {
                    parent.setRepresentative(objectId);
                }
                if (parent.isWrapper()) {
                    parent = parent.getNested();
                    parent.addObject(dominator);
                }
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
        return parent;
    }
}
