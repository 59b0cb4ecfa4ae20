/*
 * Builds a tree of dominator chains that leads from the heap root down to each object of one data
 * set, with each step of a chain grouped by class or by instance type. The constructor waits for
 * the dominator-tree stage. buildContexts then climbs each object's dominators and inserts that
 * chain top-down through attachNode. The chain ends in an OBJECTS_IN_SET leaf that records the
 * object. propagate then turns each node's pending child map into its child list, and convertIds
 * copies each child's object ids into its instances.
 */
package com.zendeno.core.analysis.aggregate.dominator;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntSet;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.storage.StatefulTask.TaskStage;
import com.zendeno.core.e.aggregate.MergedTree.MergeType;
import com.zendeno.core.e.aggregate.ReferenceSink;
import com.zendeno.core.e.aggregate.Node;
import com.zendeno.core.e.dominator.DominatorFile;
import com.zendeno.core.e.dominator.DominatorTreeBuilder;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.model.data.frame.DominatorFromRootResult;
import com.zendeno.core.model.data.frame.ReferenceList;
import com.zendeno.core.util.intset.IntSetIo;
import com.zendeno.core.util.filecollection.BlockStore;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;

public class DominatorFrameBuilder {

    private final DominatorFile dominatorFile;
    private final AbstractHeapAnalysis analysis;

    public DominatorFrameBuilder(AbstractHeapAnalysis analysis) {
        this.analysis = analysis;
        // The dominator tree is read only after the DOMINATOR_TREE stage is reached; if it is
        // still null, buildContexts returns an empty result.
        analysis.waitForStage(TaskStage.DOMINATOR_TREE);
        dominatorFile = analysis.getDominatorTree();
    }

    public DominatorFromRootResult buildContexts(int nodeId, boolean useApproxRetained) throws IOException {
        if (dominatorFile == null)
            return new DominatorFromRootResult(Collections.emptyList());

        analysis.getCollectionTypes().reset();
        BlockStore blockStore = BlockStore.createTemp("jmd", true);
        DataPool dataPool = analysis.getDataSetAtIndex(nodeId);

        DominatorRootNode rootNode = new DominatorRootNode(blockStore, dataPool, MergeType.DOMINATOR_FROM_ROOT, useApproxRetained);
        // The root goes to the data pool as a temporary closeable instead of being closed here,
        // because the returned result is built from its children.
        dataPool.addTempCloseable(rootNode);

        // The list and the key are reused for every object: the list is cleared after each chain,
        // and the key is rewritten before each lookup.
        IntList list = new IntArrayList();
        ReferenceSink key = new ReferenceSink();

        IntSet objectIds = rootNode.getIds();
        int count = objectIds.size();
        long done = 0;
        IntIterator it = objectIds.iterator();
        while (it.hasNext()) {
            // done is a long, so the product cannot overflow int; for example, the 50th of 200 ids
            // reports 25. count is non-zero here because the loop runs only when the set has an
            // element.
            analysis.updateProgress(ProgressState.COLLECTING_DATA, ++done * 100 / count);
            int id = it.nextInt();
            // collect the dominator chain up to the root
            int domId = dominatorFile.getDominator(id);
            // The list is filled nearest dominator first and stops at ROOT_INDEX or below; a chain
            // id→a→b→root gives [a, b].
            while (domId > DominatorTreeBuilder.ROOT_INDEX) {
                list.add(domId);
                domId = dominatorFile.getDominator(domId);
            }

            // rebuild the chain top-down below the root node
            DominatorNode parent = rootNode;
            // Walking the list backwards attaches b under the root, then a under b, so each call
            // returns the parent for the next one.
            for (int i = list.size() - 1; i >= 0; --i) {
                parent = attachNode(id, list.get(i), parent, useApproxRetained, key, analysis);
            }
            list.clear();
            key.accept(ReferenceType.OBJECTS_IN_SET, 0, 0, 0);
            // The leaf under the deepest chain node records the object itself as a root.
            parent.getOrAddChild(key).addRoot(id);
        }

        // propagate must run before convertIds, since children only become visible through
        // getChildren once drainChildren has moved them out of the map.
        propagate(rootNode);
        convertIds(rootNode);
        return new DominatorFromRootResult(rootNode.getChildren());
    }

    public ReferenceList getFrames(Node node) throws IOException {
        convertIds(node);
        return new ReferenceList(node.getChildren());
    }

    static void convertIds(Node rootNode) {
        if (rootNode.hasChildren()) {
            for (Node node : rootNode.getChildren()) {
                IntSet ids = node.getObjectIds();
                if (ids == null) continue;
                IntSet target = null;
                try {
                    try {
                        // The ids are copied into a hash set; if that copy runs out of memory, the
                        // node gets the original set instead.
                        target = new IntOpenHashSet(ids);
                    } catch (OutOfMemoryError e) {
                        target = ids;
                    }
                    node.setInstances(target);
                } finally {
                    IntSetIo.closeQuietly(target);
                }
            }
            // For a merged root, the first child's parent pointer is set back to the root.
            if (rootNode.isMerged()) {
                ((Node) rootNode.getChildren().getFirst()).setParent(rootNode);
            }
        }
    }

    /**
     * Iterative depth-first walk with an explicit stack, so very deep dominator chains cannot
     * overflow the call stack; each node's map is drained once, then nulled.
     */
    static void propagate(DominatorRootNode rootNode) {
        ArrayDeque<Object> stack = new ArrayDeque<>();
        stack.push(rootNode);
        while (!stack.isEmpty()) {
            stack.addAll(((DominatorNode) stack.pop()).drainChildren());
        }
    }

    /**
     * Returns the node that becomes the parent for the next chain step. The type id is the class's
     * last id when useApproxRetained is set, otherwise its class id. Class objects go under an
     * AGGREGATED_CLASS child. An instance whose type id equals the parent's start time turns an
     * instance parent into a recursive node, or adds an instance child under a class parent. Any
     * other instance gets an AGGREGATED_INSTANCE child. A record without a class descriptor leaves
     * the parent unchanged, so that step is skipped.
     */
    static DominatorNode attachNode(int root, int objectId, DominatorNode parent, boolean useApproxRetained, ReferenceSink aggregateKey,
                    AbstractHeapAnalysis analysis) throws IOException {
        HeapRecord record = analysis.getRecord(objectId);
        ClassRecord classDesc = record.getClassDesc();
        if (classDesc != null) {
            long sortIdCandidate = useApproxRetained ? classDesc.getLastId() : classDesc.getClassId();
            if (record.getType() == HeapItemType.CLASS) {
                aggregateKey.accept(ReferenceType.AGGREGATED_CLASS, sortIdCandidate, 0, 0);
                parent = parent.getOrAddChild(aggregateKey);
            } else if (parent.getStartTime() == sortIdCandidate) {
                if (parent.getType() == ReferenceType.AGGREGATED_INSTANCE) {
                    parent = parent.toRecursive();
                } else if (parent.getType() == ReferenceType.AGGREGATED_CLASS) {
                    aggregateKey.accept(ReferenceType.AGGREGATED_INSTANCE, sortIdCandidate, 0, 0);
                    parent = parent.getOrAddChild(aggregateKey);
                }
            } else {
                aggregateKey.accept(ReferenceType.AGGREGATED_INSTANCE, sortIdCandidate, 0, 0);
                parent = parent.getOrAddChild(aggregateKey);
            }
            try {
                parent.addInstance(objectId);
                // Recursive nodes collect instances but not roots; for a merged node, the object
                // is also added to its single child, which becomes the returned parent.
                if (parent.getType() != ReferenceType.AGGREGATED_CLASS_RECURSIVE) parent.addRoot(root);
                if (parent.isMerged()) {
                    parent = parent.getSingleChild();
                    parent.addInstance(objectId);
                }
            } catch (RuntimeException e) {
                // A runtime failure is only printed; the node reached so far is still returned, so
                // the remaining chain attaches below it.
                e.printStackTrace();
            }
        }
        return parent;
    }
}
