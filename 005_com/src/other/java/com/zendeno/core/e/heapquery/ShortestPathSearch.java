/*
 * Finds one shortest reference path between two heap objects and returns its links as
 * ReferenceWithOwner entries. findShortestPath runs up to three searches in order:
 * first-to-second, second-to-first, then undirected. Each runs only if requested and only while no
 * path has been found. searchPath is a breadth-first search ordered by node depth. A
 * SearchVisitor, driven by heapAnalysis.forEachReference, queues the objects a node refers to as
 * SearchNodes; an undirected search also queues referrers, as ChainNodes. The node class records
 * which way each link was crossed, and buildPath uses that to look up each reference the right way
 * round. Visited ids live in one BitSet shared by the loop and the visitor.
 */
package com.zendeno.core.e.heapquery;

import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectInfo;
import com.zendeno.core.index.EdgeVisitor;
import com.zendeno.core.engine.index.NodeEntry;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ClassObject;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.HeapEntry;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.model.ReferenceWithOwner;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.protocol.request.params.ShortestPathParams;
import com.zendeno.core.snapshot.BooleanListResult;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.maps.ChannelRegistry;
import com.zendeno.core.util.collections.sets.LongHashSet;
import com.zendeno.core.util.collections.sets.LongSeries;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class ShortestPathSearch {
    /**
     * Returns a BooleanListResult holding the path, or holding null when no search ran or none
     * reached the target. Running out of memory gives a result built from true instead.
     */
    public static BooleanListResult findShortestPath(HeapAnalysis heapAnalysis, ShortestPathParams params) throws IOException {
        try {
            List<ReferenceWithOwner> path = null;
            heapAnalysis.reportProgress(ProgressState.SEARCHING_FIRST_TO_SECOND, 0);
            if (params.isFirstToSecond()) {
                heapAnalysis.reportProgress(ProgressState.SEARCHING_FIRST_TO_SECOND, -1);
                path = searchPath(heapAnalysis, (int)params.getFirstId(), (int)params.getSecondId(), true, params.isIncludeWeakRefs(), params.isFieldMode());
            }

            // The reverse direction is tried only if the first search was off or found nothing.
            if (params.isSecondToFirst() && path == null) {
                heapAnalysis.reportProgress(ProgressState.SEARCHING_SECOND_TO_FIRST, -1);
                path = searchPath(heapAnalysis, (int)params.getSecondId(), (int)params.getFirstId(), true, params.isIncludeWeakRefs(), params.isFieldMode());
            }

            if (params.isUndirected() && path == null) {
                heapAnalysis.reportProgress(ProgressState.SEARCHING_UNDIRECTED, -1);
                // The undirected search keeps the first-to-second orientation but may also step
                // from an object to its referrers.
                path = searchPath(heapAnalysis, (int)params.getFirstId(), (int)params.getSecondId(), false, params.isIncludeWeakRefs(), params.isFieldMode());
            }

            return new BooleanListResult(path);
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            return new BooleanListResult(true);
        }
    }

    /**
     * Returns the links from second back to first, or null if the queue empties first. The target
     * is checked when a neighbour is seen rather than when it is dequeued, so a hit is caught one
     * level earlier than a dequeue check would allow.
     */
    private static List<ReferenceWithOwner> searchPath(HeapAnalysis heapAnalysis, int first, int second, boolean directed, boolean includeWeakRefs, boolean fields) throws IOException {
        PriorityQueue<ShortestPathSearch.SearchNode> queue = new PriorityQueue();
        BitSet visitedNodes = new BitSet();
        ChannelRegistry<ClassObject> byAddress = heapAnalysis.getItemsByAddress();
        // The start id is never marked visited.
        queue.add(new ShortestPathSearch.SearchNode(first, (ShortestPathSearch.SearchNode)null));
        // One visitor serves every node. Its current field must be set before each
        // forEachReference call so that new nodes get the right parent.
        ShortestPathSearch.SearchVisitor searchVisitor = new ShortestPathSearch.SearchVisitor(heapAnalysis, fields, includeWeakRefs, second, visitedNodes, queue);

        while(!queue.isEmpty()) {
            ShortestPathSearch.SearchNode node = (ShortestPathSearch.SearchNode)queue.remove();
            heapAnalysis.checkpoint();
            int objectId = node.id;
            searchVisitor.current = node;
            heapAnalysis.forEachReference(objectId, searchVisitor);
            // The visitor sets found as soon as a referent equals second. The path then ends with
            // a SearchNode for the target whose parent is this node.
            if (searchVisitor.found) {
                // Found target
                return buildPath(heapAnalysis, fields, new ShortestPathSearch.SearchNode(second, node));
            }

            // Referrers are never examined in directed mode. In field mode, a class object is not
            // expanded toward its referrers either.
            if (directed || fields && byAddress.get(objectId) != null) {
                continue;
            }

            // No referents of objectId were the target. Search the referrers of objectId
            IntIterator refs = heapAnalysis.getReferrers(objectId, includeWeakRefs);
            // Each referrer that can lead on is queued as a ChainNode, meaning the reference runs
            // from the new node to the current one. A referrer equal to second ends the search at
            // once.
            while (refs.hasNext()) {
                int refId = refs.next();
                // For another kind of root id outside field mode, the search steps to the ids in
                // the class's stats when objectId is a CLASS item with stats. In field mode these
                // roots are skipped.
                if (HeapAnalysis.isOtherRoot(refId)) {
                    if (!fields) {
                        ObjectInfo item = heapAnalysis.readHeapItem(objectId);
                        if (item.getType() == HeapObjectType.CLASS && item.getObject() != null && item.getObject().getStats() != null) {
                            IntIterator referrerClasses = item.getObject().getStats().ids();
                            while (referrerClasses.hasNext()) {
                                int referrerClassAddr = referrerClasses.next();
                                // Reaching the target here still uses a ChainNode, so buildPath
                                // looks up the reference from the target to the current node, here
                                // with fields passed as false.
                                if (referrerClassAddr == second) {
                                    return buildPath(heapAnalysis, false, new ShortestPathSearch.ChainNode(second, node));
                                }

                                if (!visitedNodes.get(referrerClassAddr)) {
                                    visitedNodes.set(referrerClassAddr);
                                    queue.add(new ShortestPathSearch.ChainNode(referrerClassAddr, node));
                                }
                            }
                        }
                    }
                } else if (refId == second) {
                    // Found target
                    return buildPath(heapAnalysis, fields, new ShortestPathSearch.ChainNode(second, node));
                } else if (HeapAnalysis.isObjectId(refId) && !visitedNodes.get(refId)) {
                    // A referrer is accepted only after checking that it really refers to
                    // objectId. Non-class referrers pass as they are. A class object passes only
                    // if one of its static values, or its class loader outside field mode, equals
                    // objectId.
                    boolean refsObject = false;
                    ClassObject refClass = byAddress.get(refId);
                    if (refClass == null) {
                        refsObject = true;
                    } else {
                        ArrayList<Long> data = refClass.getData();
                        ArrayList<FieldDescriptor> fieldDescs = refClass.getClassInfo().getStaticFields();
                        int fieldIndex;
                        // Without field descriptors every static value is compared; with them only
                        // object-typed fields count. For example, static data [5, 42] with
                        // objectId 42 matches at index 1.
                        if (fieldDescs == null) {
                            for(fieldIndex = 0; !refsObject && fieldIndex < data.size(); ++fieldIndex) {
                                if (((Long)data.get(fieldIndex)).intValue() == objectId) {
                                    refsObject = true;
                                }
                            }
                        } else {
                            for(fieldIndex = 0; !refsObject && fieldIndex < fieldDescs.size(); ++fieldIndex) {
                                if (((FieldDescriptor)fieldDescs.get(fieldIndex)).isObjectType() && ((Long)data.get(fieldIndex)).intValue() == objectId) {
                                    refsObject = true;
                                }
                            }
                        }

                        if (!fields && refClass.getClassLoader() != null && (int)refClass.getClassLoader().getId() == objectId) {
                            refsObject = true;
                        }
                    }

                    if (refsObject) {
                        // Ids are marked visited when queued, so each id enters the queue at most
                        // once per search.
                        visitedNodes.set(refId);
                        queue.add(new ShortestPathSearch.ChainNode(refId, node));
                    }
                }
            }
        }

        return null;
    }

    /**
     * Walks from endNode up to the start and returns the links in that order, target end first.
     * For a ChainNode the reference is looked up from the node to its parent; for a SearchNode,
     * from the parent to the node. The last argument passed is the opposite of field mode. Each
     * entry is paired with the heap item at the end the reference points to.
     */
    private static List<ReferenceWithOwner> buildPath(HeapAnalysis heapAnalysis, boolean fields, ShortestPathSearch.SearchNode endNode) throws IOException {
        List<ReferenceWithOwner> path = new ArrayList();
        HeapItem object = null;
        ShortestPathSearch.SearchNode current = endNode;

        // Example: first F refers to A, which refers to the target T. The chain is T←A←F with
        // SearchNodes. The first step finds A's reference to T paired with T; the second finds F's
        // reference to A paired with A; then the parent is null.
        for(ShortestPathSearch.SearchNode next = current.parent; next != null; next = current.parent) {
            List<HeapEntry> referenceList = new ArrayList();
            if (current instanceof ShortestPathSearch.ChainNode) {
                heapAnalysis.findReferences(referenceList, current.id, next.id, !fields);
                // The owner item is reloaded only when the cached item's id differs.
                // entry.getTarget() is kept below as that cache for the next step.
                if (object == null || (int)object.getId() != next.id) {
                    object = heapAnalysis.getHeapItem(next.id, false);
                }
            } else {
                heapAnalysis.findReferences(referenceList, next.id, current.id, !fields);
                if (object == null || (int)object.getId() != current.id) {
                    object = heapAnalysis.getHeapItem(current.id, false);
                }
            }

            // Only the first matching reference is used for each link.
            HeapEntry entry = (HeapEntry)referenceList.get(0);
            path.add(new ReferenceWithOwner(entry, object));
            object = entry.getTarget();
            current = next;
        }

        return path;
    }

    /**
     * Marks a node reached by stepping from an object back to one of its referrers. In every other
     * respect it is identical to SearchNode.
     */
    private static class ChainNode extends ShortestPathSearch.SearchNode {
        ChainNode(int currentId, ShortestPathSearch.SearchNode parentNode) {
            super(currentId, parentNode);
        }
    }

    /**
     * depth counts steps from the start node, which has depth 0. compareTo orders by depth, so the
     * priority queue pops the shallowest node first.
     */
    private static class SearchNode implements Comparable {
        private int id;
        private int depth;
        private ShortestPathSearch.SearchNode parent;

        SearchNode(int id, ShortestPathSearch.SearchNode parent) {
            this.id = id;
            this.parent = parent;
            if (parent != null) {
                this.depth = parent.depth + 1;
            }

        }

        public int compareDepth(ShortestPathSearch.SearchNode other) {
            return this.depth - other.depth;
        }

        @Override
        public int compareTo(Object o) {
            return this.compareDepth((ShortestPathSearch.SearchNode)o);
        }
    }

    /**
     * Callback passed to forEachReference for the current node. It queues each unvisited referent
     * as a child of current, and when the target appears it sets found and returns false. In field
     * mode it never queues class objects.
     */
    private static class SearchVisitor extends EdgeVisitor {
        private final boolean fieldMode;
        /**
         * Set from includeWeakRefs. When false, edges reported as weak are skipped.
         */
        private final boolean followAll;
        private final int target;
        private final BitSet visited;
        private final PriorityQueue<ShortestPathSearch.SearchNode> queue;
        private final LongSeries classIds = new LongHashSet();
        private final ObjectGraphWalker walker;
        private final ChannelRegistry<ClassObject> itemsByAddress;
        private final Map<ClassInfo, ClassObject> classObjects;
        ShortestPathSearch.SearchNode current;
        boolean found;

        public SearchVisitor(HeapAnalysis heapAnalysis, boolean fieldMode, boolean followAll, int target, BitSet visited, PriorityQueue<ShortestPathSearch.SearchNode> queue) {
            this.fieldMode = fieldMode;
            this.followAll = followAll;
            this.target = target;
            this.visited = visited;
            this.queue = queue;
            this.walker = new ObjectGraphWalker(heapAnalysis);
            this.itemsByAddress = heapAnalysis.getItemsByAddress();
            this.classObjects = heapAnalysis.getClassItems();
        }

        @Override
        public boolean visitReference(NodeEntry entry) throws IOException {
            // For a class entry that has a class object, field mode queues the static values
            // directly, using only object-typed fields when descriptors exist. Otherwise the
            // walker visits the class object's references with this same visitor. Either way the
            // method returns false for such a class.
            if (entry.getType() == HeapObjectType.CLASS) {
                ClassObject currentClassObject = (ClassObject)this.itemsByAddress.get(entry.index());
                if (currentClassObject != null) {
                    if (this.fieldMode) {
                        ArrayList<Long> data = currentClassObject.getData();
                        ArrayList<FieldDescriptor> fields = entry.getClassInfo().getStaticFields();
                        int i;
                        if (fields == null) {
                            for(i = 0; i < data.size(); ++i) {
                                // enqueue returns false only when the target was found, which ends
                                // this loop at once.
                                if (!this.enqueue(((Long)data.get(i)).intValue())) {
                                    return false;
                                }
                            }
                        } else {
                            for(i = 0; i < fields.size(); ++i) {
                                if (((FieldDescriptor)fields.get(i)).isObjectType() && !this.enqueue(((Long)data.get(i)).intValue())) {
                                    return false;
                                }
                            }
                        }
                    } else {
                        this.walker.visitReferences(currentClassObject, this);
                    }
                    return false;
                }
            } else if (!this.fieldMode) {
                ClassInfo classInfo = entry.getClassInfo();
                // For other entries outside field mode, the class object of the entry's class is
                // queued when its class id is in classIds.
                if (classInfo != null && this.classIds.contains(classInfo.getClassId())) {
                    ClassObject co = (ClassObject)this.classObjects.get(classInfo);
                    if (co != null && !this.enqueue((int)co.getId())) {
                        return false;
                    }
                }
            }

            return true;
        }

        @Override
        public boolean visitEdge(int nodeId, int fieldIndex, boolean isWeak) throws IOException {
            // When weak references are excluded, a weak edge is skipped and the walk goes on.
            // Every other edge goes to enqueue.
            return !this.followAll && isWeak ? true : this.enqueue(nodeId);
        }

        /**
         * Returns false only when childId is the target; -1 is ignored. In field mode, class
         * objects are neither queued nor marked visited, so they never become steps reached
         * through outgoing references.
         */
        private boolean enqueue(int childId) {
            if (childId != -1) {
                if (childId == this.target) {
                    this.found = true;
                    return false;
                }

                if (this.fieldMode && this.itemsByAddress.get(childId) != null) {
                    return true;
                }

                if (!this.visited.get(childId)) {
                    this.visited.set(childId);
                    ShortestPathSearch.SearchNode childNode = new ShortestPathSearch.SearchNode(childId, this.current);
                    this.queue.add(childNode);
                }
            }

            return true;
        }
    }
}
