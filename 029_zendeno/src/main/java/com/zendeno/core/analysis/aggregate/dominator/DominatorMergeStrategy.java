/*
 * Groups a data set's objects by their immediate dominator, for a dominator view that is expanded
 * one level at a time. buildTree groups all ids under a MergedTree root and expands the
 * DOMINATOR_ROOT groups at once; getFrames expands any other node on first request. mergeGroup
 * sends each object through addRecord, which files it under a DOMINATOR_ROOT, AGGREGATED_INSTANCE
 * or AGGREGATED_CLASS node keyed by type. Dominators of the group's own type go into one recursive
 * node, and their own dominators are processed next through an IntStack. collectInto walks the
 * other way, from objects to the children they dominate, and backs mergeBatch.
 */
package com.zendeno.core.analysis.aggregate.dominator;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntSet;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.storage.StatefulTask.TaskStage;
import com.zendeno.core.e.aggregate.AbstractMergeStrategy;
import com.zendeno.core.e.aggregate.AggregateMerger;
import com.zendeno.core.e.aggregate.AggregateMerger.Processor;
import com.zendeno.core.e.aggregate.MergedTree;
import com.zendeno.core.e.aggregate.ReferenceSink;
import com.zendeno.core.e.aggregate.Node;
import com.zendeno.core.e.aggregate.NodeBuilder;
import com.zendeno.core.e.dominator.DominatorFile;
import com.zendeno.core.e.dominator.DominatorTreeBuilder;
import com.zendeno.core.offheap.IntStack;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.model.data.frame.ReferenceList;
import com.zendeno.core.model.data.frame.DominatorResult;
import com.zendeno.core.model.frame.StackFrame;
import com.zendeno.core.util.filecollection.BlockStore;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class DominatorMergeStrategy extends AbstractMergeStrategy {

    private final DominatorFile dominatorFile;

    /**
     * Populates a finished node and gives it an empty child list; addRecord uses this form for
     * direct groups.
     */
    private static final Consumer<Node> FINISH = n -> {
        n.populate();
        n.setChildren(Collections.emptyList());
    };

    /**
     * Same as FINISH but prepares the node first; addRecord uses this form for groups that are not
     * direct.
     */
    private static final Consumer<Node> FINISH_WITH_PREPARE = n -> {
        n.prepare();
        n.populate();
        n.setChildren(Collections.emptyList());
    };

    public DominatorMergeStrategy(AbstractHeapAnalysis dumpFile) {
        super(dumpFile);
        // As with the frame builder, a null tree after this stage makes buildTree return an empty
        // result.
        dumpFile.waitForStage(TaskStage.DOMINATOR_TREE);
        dominatorFile = dumpFile.getDominatorTree();
    }

    public DominatorResult buildTree(int nodeId, boolean useApproxRetained) throws IOException {
        if (dominatorFile == null) {
            return new DominatorResult(Collections.emptyList());
        }
        session.getCollectionTypes().reset();
        BlockStore blockStore = BlockStore.createTemp("jmd", true);
        DataPool dataPool = session.getDataSetAtIndex(nodeId);
        MergedTree rootNode = new MergedTree(blockStore, dataPool, MergedTree.MergeType.DOMINATOR, true, useApproxRetained);
        dataPool.addTempCloseable(rootNode);
        // After grouping, each DOMINATOR_ROOT child is expanded right away through getFrames.
        mergeGroup(rootNode, rootNode.getIds(), list -> {
            for (Node node : list) if (node.getType() == ReferenceType.DOMINATOR_ROOT) getFrames(node);
        });
        return new DominatorResult(rootNode.getChildren());
    }

    public ReferenceList getFrames(Node node) throws IOException {
        // Null children mark a node that has not been expanded yet; later calls reuse the existing
        // children.
        if (node.getChildren() == null) {
            mergeGroup(node, node.getObjectIds(), list -> mergeAll(list, node));
        }
        return new ReferenceList(node.getChildren());
    }

    @Override
    protected boolean isTransitive() {
        return true;
    }

    protected IntSet newCollection() {
        return new IntOpenHashSet();
    }

    protected void collectInto(IntSet objectIds, Node curGroup, Node resetNode, IntSet targetSet) throws IOException {
        // For a direct group, every dominated child of each object is added, with no type filter.
        if (resetNode.isDirect()) {
            IntIterator it = objectIds.iterator();
            while (it.hasNext()) {
                int obj = it.nextInt();
                targetSet.addAll(IntArrayList.wrap(dominatorFile.getChildren(obj)));
            }
        }

        else {
            try (IntStack ids = new IntStack()) {
                boolean wasMerged = resetNode.isMerged();
                boolean isClass = resetNode.getType() == ReferenceType.AGGREGATED_CLASS;
                // refId is the group's type id, which collectMembers compares against a child's
                // class id or last id.
                long refId = resetNode.getStartTime();
                boolean withRetained = resetNode.getTree().isUseRetainedSize();

                IntIterator it = objectIds.iterator();
                while (it.hasNext()) {
                    int id = it.nextInt();
                    collectMembers(id, targetSet, ids, withRetained, wasMerged, isClass, refId);
                }

                // For a merged group, matching children were pushed and are expanded in turn, so a
                // run of same-type dominated objects is flattened into targetSet.
                while (!ids.isEmpty()) {
                    int id = ids.pop();
                    collectMembers(id, targetSet, ids, withRetained, true, isClass, refId);
                }
            }
        }
    }

    /**
     * A non-class child is kept when the group is not a class group and its type id equals refId;
     * a class child is kept only in a class group whose refId equals its class id. Kept children
     * are pushed for further expansion only when alreadyMerged is set.
     */
    private void collectMembers(int obj, IntSet targetSet, IntStack ids, boolean withRetained, boolean alreadyMerged, boolean isClass, long refId)
                    throws IOException {
        for (int id : dominatorFile.getChildren(obj)) {
            HeapRecord rec = session.getRecord(id);
            ClassRecord classDesc = rec.getClassDesc();
            if (rec.getType() != HeapItemType.CLASS) {
                if (!isClass && sizeOf(classDesc, withRetained) == refId) {
                    targetSet.add(id);
                    if (alreadyMerged) ids.push(id);
                }
            } else if (isClass && classDesc != null && classDesc.getClassId() == refId) targetSet.add(id);
        }
    }

    /**
     * Progress is scaled by percentPerStep for this group, and done is a long to avoid overflow.
     * The finally block releases the recursive node and every grouped node in all cases.
     */
    private void mergeGroup(Node group, IntSet objectIds, Processor p) throws IOException {
        int progressPerStep = percentPerStep(group);
        int count = objectIds.size();
        long done = 0;
        Map<StackFrame, Node> dest = new HashMap<>();
        Node recordNode = null;
        try {
            ReferenceSink key = new ReferenceSink();
            boolean withRoots = group.isDirect();
            try (IntStack ids = new IntStack()) {
                // typeId is the group's own type as given by AggregateMerger; when it is zero,
                // addRecord treats every parent as a different type.
                long typeId = AggregateMerger.getTransitiveIncomingSize(group);
                boolean withRetained = group.getTree().isUseRetainedSize();
                IntIterator it = objectIds.iterator();
                while (it.hasNext()) {
                    session.updateProgress(ProgressState.COLLECTING_DATA, ++done * progressPerStep / count);
                    recordNode = addRecord(it.nextInt(), dest, key, group, withRoots, typeId, withRetained, recordNode, ids);
                    while (!ids.isEmpty()) recordNode = addRecord(ids.pop(), dest, key, group, withRoots, typeId, withRetained, recordNode, ids);
                }
            }
            AggregateMerger.merge(dest, group, recordNode, p);
        } finally {
            if (recordNode != null) recordNode.release();
            dest.values().forEach(Node::release);
        }
    }

    private Node addRecord(int obj, Map<StackFrame, Node> dest, ReferenceSink key, Node group, boolean withRoots, long typeId, boolean withRetained,
                    Node recordNode, IntStack ids) throws IOException {
        int parentId = dominatorFile.getDominator(obj);
        // Objects whose dominator is ROOT_INDEX or below share a single DOMINATOR_ROOT node.
        if (parentId <= DominatorTreeBuilder.ROOT_INDEX) {
            key.accept(ReferenceType.DOMINATOR_ROOT, 0, 0, 0);
            NodeBuilder.getOrCreate(dest, group, key, withRoots ? FINISH : FINISH_WITH_PREPARE)
                            .addInstance(obj);
        } else {
            HeapRecord p = session.getRecord(parentId);
            ClassRecord classDesc = p.getClassDesc();
            if (p.getType() != HeapItemType.CLASS) {
                long pType = sizeOf(classDesc, withRetained);
                // An instance dominator of another type, or any dominator when typeId is zero,
                // goes to an instance group keyed by the dominator's type.
                if (typeId == 0 || pType != typeId) {
                    addToGroup(obj, parentId, ReferenceType.AGGREGATED_INSTANCE, pType, dest, key, group, withRoots);
                } else {
                    // parent has the group's own type: collect it in a single recursive node
                    if (recordNode == null) {
                        // The recursive node is created once per mergeGroup call, with the group's
                        // times, depth and object ids.
                        recordNode = new Node(group, ReferenceType.AGGREGATED_CLASS_RECURSIVE, group.getStartTime(), group.getEndTime(), group
                                        .getDepth());
                        recordNode.setObjectIds(group.getObjectIds());
                    }
                    // A same-type dominator is pushed so that its own dominator is looked up next,
                    // which climbs the run; the push depends on what addMember returns.
                    if (recordNode.addMember(parentId)) {
                        ids.push(parentId);
                    }
                }
            } else {
                // A class dominator with no descriptor is keyed by type id 0.
                long parentType = classDesc != null ? classDesc.getClassId() : 0;
                addToGroup(obj, parentId, ReferenceType.AGGREGATED_CLASS, parentType, dest, key, group, withRoots);
            }
        }
        return recordNode;
    }

    private void addToGroup(int obj, int memberId, ReferenceType kind, long typeId, Map<StackFrame, Node> dest, ReferenceSink key, Node group,
                    boolean withRoots) {
        key.accept(kind, typeId, 0, 0);
        Node node = NodeBuilder.getOrCreate(dest, group, key, AbstractMergeStrategy.resetNode);
        // Roots are recorded only for direct groups, matching the FINISH choice above.
        if (withRoots) {
            node.addRoot(obj);
        }
        node.addMember(memberId);
    }

    private static long sizeOf(ClassRecord classDesc, boolean withRetained) {
        // A missing descriptor gives type id 0, the same value addRecord uses for "no group type".
        if (classDesc == null) return 0;
        return withRetained ? classDesc.getLastId() : classDesc.getClassId();
    }

    /**
     * Each accumulator is a new empty hash set, the same kind newCollection creates.
     */
    @Override
    protected IntSet newAccumulator() {
        return newCollection();
    }

    @Override
    protected void mergeBatch(IntSet objectIds, Node curGroup, Node resetNode, IntSet targetSet) throws IOException {
        collectInto(objectIds, curGroup, resetNode, targetSet);
    }
}
