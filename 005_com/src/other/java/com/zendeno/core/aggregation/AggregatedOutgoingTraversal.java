/*
 * Expands an outgoing node transitively: every outgoing edge of the starting objects is visited,
 * and targets are grouped into child nodes by class, or by retained class when collections are
 * resolved. Each target is recorded once as a reference and each source object as a holder.
 * Targets in the expanded node's own group are queued and walked in turn, so chains of same-class
 * objects are followed to their end. They gather in a recursive node, which becomes the only
 * child, with the grouped nodes beneath it, when it found objects beyond the starting set.
 */
package com.zendeno.core.aggregation;

import com.zendeno.core.events.ProgressState;
import com.zendeno.core.api.response.failure.ReferenceKey;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.e.heapquery.ObjectGraphWalker;
import com.zendeno.core.index.EdgeVisitor;
import com.zendeno.core.index.HeapEntry;
import com.zendeno.core.engine.traversal.queue.PendingQueue;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.model.ReferenceType;
import com.zendeno.core.util.collections.IntSet;
import com.zendeno.core.util.collections.ListSink;
import com.zendeno.core.util.ids.IdSet;
import com.zendeno.core.util.collections2.IntIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

class AggregatedOutgoingTraversal extends ReferenceTraversal {

    // default is true
    private static final boolean transitiveOutgoing = Boolean.parseBoolean(System.getProperty("zendeno.mergedTransitiveOutgoing", "true"));

    /**
     * Prepares both path sets on a node, since addToNode writes holder and reference paths without
     * checking for null.
     */
    private static final Consumer<MergedReference> resetCaches = mr -> {
        mr.initReferenceCache();
        mr.initHolderCache();
    };

    public AggregatedOutgoingTraversal(HeapAnalysis request) {
        super(request);
    }

    @Override
    protected void expand(IdSet pages, MergedReference mergedReference) throws IOException {
        // Only an AGGREGATED_INSTANCE node with the zendeno.mergedTransitiveOutgoing property
        // enabled (read once at class load) passes its source id as the group whose targets are
        // followed rather than grouped; otherwise the key stays 0.
        long recursiveKey = 0L;
        if (transitiveOutgoing && mergedReference.getType() == ReferenceType.AGGREGATED_INSTANCE) {
            recursiveKey = mergedReference.getSourceId();
        }

        // Progress is reported per starting id: with 4 ids it reads 25, 50, 75, 100; an empty set
        // never enters the loop, so the zero total is never divided by.
        int totalWork = pages.size();
        long work = 0;

        try (
                PendingQueue queue = new PendingQueue();
                ListSink frontier = new ListSink(session.getHeapItemCount())
        ) {
            AggregationVisitor visitor = new AggregationVisitor(session, queue, frontier, mergedReference, recursiveKey, mergedReference.getTree().isResolveCollections());
            try {
                IntIterator instanceIterator = pages.iterator();
                while (instanceIterator.hasNext()) {
                    session.setProgress(ProgressState.COLLECTING_DATA, 100 * ++work / totalWork);
                    int rootInstance = instanceIterator.next();
                    visitor.startObject(rootInstance);
                    session.forEachReference(rootInstance, visitor);
                    while (!queue.isEmpty()) {
                        rootInstance = queue.poll();
                        visitor.startObject(rootInstance);
                        session.forEachReference(rootInstance, visitor);
                    }
                }
                List<MergedReference> children = new ArrayList<>(visitor.nodes.values());
                MergedReference recursiveRoot = visitor.recursiveRoot;
                if (recursiveRoot != null) {
                    // A recursive node exists only when some edge led back to the node's own
                    // group, and then the node is marked complete.
                    mergedReference.setComplete(true);
                }
                // The recursive node's buffer starts with the node's reference paths, so a
                // different count means the queue reached further same-class objects; e.g. 10
                // starting paths plus 3 reached objects give 13, and the recursive node takes over
                // with 13 reference paths. Equal counts keep the children directly under the node.
                if (recursiveRoot != null && recursiveRoot.getInstanceCount() != mergedReference.getReferenceCount()) {
                    // nest the collected children below the recursive node
                    recursiveRoot.moveInstancesToReferences();
                    mergedReference.setChildren(Collections.singletonList(recursiveRoot));
                    recursiveRoot.setChildren(children);
                } else {
                    mergedReference.setChildren(children);
                }
            } finally {
                // Closes any buffer still open on the recursive node; after
                // moveInstancesToReferences the buffer is already gone and release does nothing.
                if (visitor.recursiveRoot != null) {
                    visitor.recursiveRoot.release();
                }
            }
        }
    }


    @Override
    protected boolean isTransitive() {
        return true;
    }

    private static class AggregationVisitor extends EdgeVisitor {

        private final ObjectGraphWalker walker;
        private final MergedReference root;
        private final long rootId;
        private final HeapAnalysis session;
        private final PendingQueue queue;
        private final RefKey nodeKey = new RefKey();
        private final IntSet visited;
        private final NodeListener frontier = new NodeListener();
        private final boolean useRetained;
        final Map<ReferenceKey, MergedReference> nodes = new HashMap<>();
        private int currentObject;
        MergedReference recursiveRoot = null;

        public AggregationVisitor(HeapAnalysis session, PendingQueue queue, IntSet visited, MergedReference root, long rootId, boolean useRetained) {
            this.session = session;
            this.walker = new ObjectGraphWalker(session);
            this.queue = queue;
            this.visited = visited;
            this.root = root;
            this.rootId = rootId;
            this.useRetained = useRetained;
        }

        @Override
        public boolean visitEntry(HeapEntry source) throws IOException {
            // Class entries are passed to walker.visitInstances with this visitor and answer
            // false; every other entry answers true.
            if (source.getType() == HeapObjectType.CLASS) {
                if (source.getObject() != null) {
                    walker.visitInstances(source.getObject(), this);
                }
                return false;
            } else {
                return true;
            }
        }

        @Override
        public boolean visitEdge(int targetId, int fieldIndex, boolean strong) throws IOException {
            if (targetId != -1 && targetId != currentObject) {
                // skip missing targets and edges back to the current object
                HeapEntry heapEntry = session.readHeapItem(targetId);
                ClassInfo cls = heapEntry.getObject();
                if (cls != null) {
                    if (heapEntry.getType() == HeapObjectType.CLASS) {
                        addToNode(cls.getClassId(), ReferenceType.AGGREGATED_CLASS, targetId);
                    } else {
                        // Instance targets are grouped by retained class id when the tree resolves
                        // collections, otherwise by class id.
                        long newGroup = useRetained ? cls.getRetainedClassId() : cls.getClassId();
                        if (newGroup == rootId) {
                            // reference back to the class of the root node
                            if (recursiveRoot == null) {
                                // Created on the first edge back to the root group, seeded with
                                // the root's reference paths so those objects are not queued
                                // again, and sharing the root's holder set.
                                recursiveRoot = new MergedReference(root, ReferenceType.AGGREGATED_CLASS_RECURSIVE, newGroup, 0, 0);
                                recursiveRoot.initInstancesFrom(root.getReferencePaths());
                                recursiveRoot.copyHolderPaths(root);
                            }
                            // Queues the target only when the buffer reports it new, so each
                            // same-class object is walked at most once and cycles end.
                            if (recursiveRoot.hasInstance(targetId)) {
                                queue.add(targetId);
                            }
                        } else {
                            addToNode(
                                    newGroup,
                                    ReferenceType.AGGREGATED_INSTANCE,
                                    targetId
                            );
                        }
                    }
                }
            }
            return true;
        }

        private void addToNode(long classId, ReferenceType targetType, int instanceId) {
            MergedReference node = nodeFor(targetType, classId);
            // The holder is recorded once per node for each source object, because frontier is
            // cleared in startObject; the target becomes a reference only the first time visited
            // sees it during the whole expansion.
            if (frontier.add(node)) {
                node.addHolderPath(currentObject);
            }
            if (visited.add(instanceId)) {
                node.addReferencePath(instanceId);
            }
        }

        private MergedReference nodeFor(ReferenceType targetType, long classId) {
            nodeKey.set(targetType, classId, 0, 0);
            return NodeFactory.findOrCreateNode(nodes, root, nodeKey, resetCaches);
        }

        public void startObject(int nextInstanceId) {
            frontier.clear();
            this.currentObject = nextInstanceId;
        }

    }

}
