/*
 * Searches backward from a start object through its referrers, shallowest first, and collects the
 * paths it reaches to GC roots into one tree. findGcRootPaths takes PathNode chains from a
 * priority queue ordered by depth. For each node it stages the unvisited referrers in a NodeQueue
 * and moves them into the main queue only after every referrer of that node has been checked. A
 * path cut at a root, or at the path limit, therefore throws away that node's staged referrers.
 * Each finished chain goes to buildRootPath, which turns it into reference entries under the tree
 * root. Ids are marked in a BitSet when queued, so a second edge to them is skipped.
 */
package com.zendeno.core.e.heapquery;

import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ClassObject;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.HeapEntry;
import com.zendeno.core.model.ReferenceType;
import com.zendeno.core.model.TreeNode2;
import com.zendeno.core.protocol.request.params.GcRootSearchParams;
import com.zendeno.core.snapshot.PagedBooleanResult;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.maps.ChannelRegistry;
import com.zendeno.core.util.collections.sets.ResultSet;
import com.zendeno.core.util.collections.sets.VisitedSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.PriorityQueue;

public class GcRootPathSearch {
    /**
     * Read once from the system property zendeno.stopAtGcRoot, with true as the default. When
     * true, the first path completed at a special root ends the scan of that node's referrers and
     * drops what was staged for it.
     */
    private static boolean stopAtGcRoot = Boolean.parseBoolean(System.getProperty("zendeno.stopAtGcRoot", "true"));

    /**
     * Returns a tree whose root holds null. Each branch runs from the start object out to a
     * root-held object, with that object's root references as leaves. A maxPaths of 0 means no
     * limit. If memory runs out during the search, the error is printed and a PagedBooleanResult
     * built from true is returned instead of the tree.
     */
    public static PagedBooleanResult findGcRootPaths(HeapAnalysis heapAnalysis, GcRootSearchParams params) throws IOException {
        try {
            TreeNode2<HeapEntry> rootNode = new TreeNode2<>(null);
            boolean fields = params.isFieldMode();
            boolean includeWeakRefs = params.isIncludeWeakRefs();
            // Ordered by PathNode depth, so nodes nearer the start object are expanded first and
            // shorter paths are completed before longer ones.
            PriorityQueue<GcRootPathSearch.PathNode> queue = new PriorityQueue();
            // Holds the referrers found for the current node until its scan ends. It starts with
            // room for 100 nodes and grows as needed.
            GcRootPathSearch.NodeQueue nestedQueue = new GcRootPathSearch.NodeQueue(100);
            BitSet visitedNodes = new BitSet();
            ChannelRegistry<ClassObject> itemsByAddress = heapAnalysis.getItemsByAddress();
            // Records objects whose root path was already added, so an object held by several
            // special roots is reported only once.
            VisitedSet directRoots = new ResultSet();
            // The search begins at the start object with no parent and depth 0. Its id is never
            // marked visited.
            queue.add(new GcRootPathSearch.IndexedPathNode((int)params.getStartId(), (PathNode)null));

            int pathCount = 0;
            // The loop also stops once pathCount reaches a positive maxPaths. For example, with
            // maxPaths 3 the third completed path breaks out of the referrer scan, nothing is
            // drained, and this condition ends the search.
            while (!queue.isEmpty() && (params.getMaxPaths() == 0 || pathCount < params.getMaxPaths())) {
                GcRootPathSearch.PathNode endNode = (PathNode)queue.remove();
                heapAnalysis.checkpoint();
                // The previous node's staged referrers were already drained into the main queue,
                // so the buffer is reused empty.
                nestedQueue.clear();
                int objectId = endNode.getId();
                // Weak referrers are included only when the request asks for them.
                IntIterator referrers = heapAnalysis.getReferrers(objectId, includeWeakRefs);

                while(referrers.hasNext()) {
                    int refId = referrers.next();
                    boolean foundRoot = false;
                    // A special root id means objectId is held directly by a GC root. The path to
                    // it is rebuilt from endNode's parent chain.
                    if (HeapAnalysis.isSpecialRoot(refId)) {
                        foundRoot = true;
                        if (directRoots.add(objectId)) {
                            // buildRootPath returns null when a link has no matching reference or
                            // runs through a weak referent field; such a chain is neither added
                            // nor counted.
                            TreeNode2<HeapEntry> pathChild = buildRootPath(rootNode, endNode, heapAnalysis, params.isMerge(), includeWeakRefs);
                            if (pathChild != null) {
                                List<HeapEntry> rootReferences = new ArrayList();
                                // The references that hold objectId from the root become leaves
                                // under the branch's last node.
                                heapAnalysis.addReferencesTo(objectId, rootReferences);
                                for (HeapEntry heapEntry : rootReferences) {
                                    pathChild.getOrAddChild(heapEntry);
                                }

                                ++pathCount;
                                // && binds tighter than ||. So with stopAtGcRoot set, any
                                // completed path breaks the loop; otherwise only a positive
                                // maxPaths that has just been reached does.
                                if (stopAtGcRoot || pathCount == params.getMaxPaths() && params.getMaxPaths() > 0) {
                                    nestedQueue.clear();
                                    break;
                                }
                            }
                        }
                    }

                    // For another kind of root id, the search does not follow the root id itself.
                    // Instead it jumps from objectId's class object to each id listed in that
                    // class's stats, queuing each as a referrer of endNode.
                    if (HeapAnalysis.isOtherRoot(refId)) {
                        foundRoot = true;
                        ClassObject refClass = (ClassObject)itemsByAddress.get(objectId);
                        // An object with no class object, class info or stats adds nothing here.
                        if (refClass != null && refClass.getClassInfo() != null && refClass.getClassInfo().getStats() != null) {
                            IntIterator referrerClasses = refClass.getClassInfo().getStats().ids();

                            while(referrerClasses.hasNext()) {
                                int referrerClassAddr = referrerClasses.next();
                                if (!visitedNodes.get(referrerClassAddr)) {
                                    visitedNodes.set(referrerClassAddr);
                                    nestedQueue.add(new GcRootPathSearch.IndexedPathNode(referrerClassAddr, endNode));
                                }
                            }
                        }
                    }

                    // Plain referrers are queued. In field mode, however, a referrer that is
                    // itself a class object ends the path there instead of being searched further.
                    if (!foundRoot) {
                        // itemsByAddress maps addresses to class objects, so a non-null lookup
                        // means refId is a class.
                        if (!fields || itemsByAddress.get(refId) == null) {
                            if (!visitedNodes.get(refId)) {
                                visitedNodes.set(refId);
                                nestedQueue.add(new GcRootPathSearch.IndexedPathNode(refId, endNode));
                            }
                        } else {
                            // The chain still ends at objectId. The link from the class refId down
                            // to objectId is therefore added separately, as leaves below the
                            // branch.
                            TreeNode2<HeapEntry> pathChild = buildRootPath(rootNode, endNode, heapAnalysis, params.isMerge(), includeWeakRefs);
                            if (pathChild != null) {
                                List<HeapEntry> references = new ArrayList();
                                // The argument order matches buildRootPath: references held by
                                // refId that point to objectId.
                                heapAnalysis.findReferences(references, refId, objectId, true);
                                for (HeapEntry heapEntry : references) {
                                    pathChild.getOrAddChild(heapEntry);
                                }

                                visitedNodes.set(refId);
                                ++pathCount;
                                // stopAtGcRoot does not apply on this path; only a positive
                                // maxPaths that has just been reached stops the scan.
                                if (pathCount == params.getMaxPaths() && params.getMaxPaths() > 0) {
                                    nestedQueue.clear();
                                    break;
                                }
                            }
                        }
                    }
                }

                // Staged referrers enter the main queue only now, after all of this node's
                // referrers were checked.
                nestedQueue.drainTo(queue);
            }

            return new PagedBooleanResult(rootNode);
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            return new PagedBooleanResult(true);
        }
    }

    /**
     * Turns endNode's parent chain into reference entries ordered from the start object outward,
     * adds them below rootNode, and returns the node of the last link, or null to drop the chain.
     * For example, the chain R→A→S (S is the start object) gives path [R, A, S]. The loop first
     * finds A's reference to S, then R's reference to A, builds rootNode → (A to S) → (R to A),
     * and returns the (R to A) node.
     */
    private static TreeNode2<HeapEntry> buildRootPath(TreeNode2<HeapEntry> rootNode, GcRootPathSearch.PathNode endNode, HeapAnalysis heapAnalysis, boolean merge, boolean includeWeakRefs) throws IOException {
        ArrayList<GcRootPathSearch.PathNode> path = new ArrayList();

        for(GcRootPathSearch.PathNode current = endNode; current != null; current = current.getParent()) {
            path.add(current);
        }

        List<HeapEntry> references = new ArrayList();

        // Starts at the last element, the start object, which has no parent.
        GcRootPathSearch.PathNode currentNode = (GcRootPathSearch.PathNode)path.get(path.size() - 1);
        for (int i = path.size() - 2; i >= 0; i--) {
            GcRootPathSearch.PathNode parent = (GcRootPathSearch.PathNode)path.get(i);
            List<HeapEntry> referenceList = new ArrayList();
            // Looks for references held by parent that point to currentNode. If there are none,
            // this link cannot be shown and the whole chain is dropped.
            heapAnalysis.findReferences(referenceList, parent.getId(), currentNode.getId(), true);
            if (referenceList.size() == 0) {
                return null;
            }

            // Only the first matching reference is used for the link.
            HeapEntry referenceEntry = (HeapEntry)referenceList.get(0);
            // The class is looked up by the entry's getEstimatedSize value. When weak references
            // are excluded, an instance-field link whose field (indexed by getDepth) is marked as
            // a referent, in a class heapAnalysis treats as a reference class, drops the chain.
            ClassInfo refClass = (ClassInfo)heapAnalysis.getClassStore().get(referenceEntry.getEstimatedSize());
            if (refClass != null) {
                ArrayList<FieldDescriptor> effectiveFields = refClass.getAllFields();
                if (effectiveFields != null && !includeWeakRefs && referenceEntry.getRenderer() == ReferenceType.INSTANCE_FIELD && ((FieldDescriptor) effectiveFields.get(referenceEntry.getDepth())).isReferent() && heapAnalysis.isReferenceClass(refClass.getReferenceStrength())) {
                    return null;
                }
            }

            references.add(referenceEntry);
            currentNode = parent;
        }

        // Merging runs only after the whole chain has been collected, so it sees the links in
        // start-to-root order.
        if (merge) {
            references = heapAnalysis.getMergeHandler().merge(references);
        }

        TreeNode2<HeapEntry> rootChild = rootNode;

        // Each link becomes a child of the previous one, starting under rootNode. An empty list
        // leaves rootNode as the returned node.
        for (HeapEntry reference : references) {
            rootChild = rootChild.getOrAddChild(reference);
        }

        return rootChild;
    }

    /**
     * A growable array of PathNodes used as a staging list. It only appends, replays entries in
     * insertion order, and resets by setting size to zero.
     */
    private static class NodeQueue {
        private int capacity;
        private GcRootPathSearch.PathNode[] nodes;
        private int size;

        public NodeQueue(int capacity) {
            this.nodes = new GcRootPathSearch.PathNode[capacity];
            this.capacity = capacity;
        }

        /**
         * Grows by half: 100 becomes 150, then 225. If that is still below minCapacity,
         * minCapacity is used instead.
         */
        private void grow(int minCapacity) {
            int oldCapacity = this.capacity;
            int newCapacity = oldCapacity + (oldCapacity >> 1);
            if (newCapacity - minCapacity < 0) {
                newCapacity = minCapacity;
            }

            this.nodes = Arrays.copyOf(this.nodes, newCapacity);
            this.capacity = newCapacity;
        }

        public void add(GcRootPathSearch.PathNode node) {
            if (this.size >= this.capacity) {
                this.grow(this.size + 1);
            }

            this.nodes[this.size++] = node;
        }

        /**
         * Old slots stay in the array until later adds overwrite them.
         */
        public void clear() {
            this.size = 0;
        }

        /**
         * Copies entries 0 to size-1 in insertion order and does not reset size; the caller clears
         * the buffer before the next node.
         */
        public void drainTo(Collection<GcRootPathSearch.PathNode> c) {
            for(int i = 0; i < this.size; ++i) {
                c.add(this.nodes[i]);
            }

        }
    }

    /**
     * A PathNode that carries a plain object id.
     */
    private static class IndexedPathNode extends GcRootPathSearch.PathNode {
        private int id;

        IndexedPathNode(int id, GcRootPathSearch.PathNode parent) {
            super(parent);
            this.id = id;
        }

        @Override
        public int getId() {
            return this.id;
        }
    }

    /**
     * One step of a chain toward the start object. parent is one step nearer to it, and depth
     * counts steps from it, 0 for the start node.
     */
    private abstract static class PathNode implements Comparable {
        private GcRootPathSearch.PathNode parent;
        private int depth;

        PathNode(GcRootPathSearch.PathNode parent) {
            this.parent = parent;
            if (parent != null) {
                this.depth = parent.depth + 1;
            }

        }

        public abstract int getId();

        public int compareDepth(GcRootPathSearch.PathNode other) {
            return this.depth - other.depth;
        }

        public GcRootPathSearch.PathNode getParent() {
            return this.parent;
        }

        /**
         * Compares by depth alone, so the priority queue returns the shallowest node first. Ties
         * come out in no fixed order.
         */
        @Override
        public int compareTo(Object o) {
            return this.compareDepth((GcRootPathSearch.PathNode)o);
        }
    }
}
