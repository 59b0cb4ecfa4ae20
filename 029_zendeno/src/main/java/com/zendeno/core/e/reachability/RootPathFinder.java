/*
 * Searches backwards from a start object through its referrers to find reference chains that end
 * at GC roots or, when class references are requested, at classes. A depth-ordered priority queue
 * drives a breadth-first walk. Each dequeued PathNode asks the analysis for its referrers, new
 * ones are staged in a NodeBuffer and then moved to the queue, and a shared BitSet keeps any
 * object from being queued twice. When a chain ends, extractPath rebuilds it by following parent
 * links back to the start and turning each hop into its first reference frame. It drops chains
 * through weak referents when those are not allowed, and shortens long chains to a head and tail
 * around a collapse marker.
 */
package com.zendeno.core.e.reachability;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntPredicate;
import com.zendeno.core.protocol.heap.messages.RootPathRequest;
import com.zendeno.core.data.ValueResult;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.heap2.AnnotatedReference;
import com.zendeno.core.heap2.ClassDump;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.FrameRef2;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.heap2.ReferencePath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.PriorityQueue;

public class RootPathFinder {

    /**
     * Read once from a system property when the class loads, defaulting to true. When set, the
     * referrer loop for a node stops after the first GC-root path it records, even if maxResults
     * has not been reached.
     */
    private static boolean stopAtGcRoot = Boolean.parseBoolean(System.getProperty("zendeno.stopAtGcRoot", "true"));

    /**
     * Element of the search tree. Each node keeps the node it was discovered from and its distance
     * from the start, which is all extractPath needs to rebuild a chain.
     */
    private abstract static class PathNode implements Comparable {
        private PathNode parent;

        private int depth;

        abstract public int getId();

        PathNode(PathNode parent)
        {
            this.parent = parent;
            if (parent != null)
            {
                // The start node has depth 0 and each referrer one more than its child, so depth
                // counts hops from the start object.
                this.depth = parent.depth + 1;
            }
        }

        /**
         * Orders nodes by depth only, smallest first, which makes the priority queue hand out
         * nodes breadth-first. Nodes of equal depth come out in no fixed order.
         */
        public int compareDepth(PathNode node) {
            return depth - node.depth;
        }

        public PathNode getParent()
        {
            return parent;
        }

        public int compareTo(Object obj) {
            return compareDepth((PathNode) obj);
        }
    }

    private static class ObjectNode extends PathNode
    {
        private int id;

        ObjectNode(int id, PathNode parent) {
            super(parent);
            this.id = id;
        }

        public int getId()
        {
            return id;
        }
    }

    /**
     * Growable array for the children found while processing one node. They reach the queue
     * together after the referrer loop, or are thrown away as a group when a result limit is hit.
     */
    private static class NodeBuffer
    {
        private int capacity;
        private PathNode[] items;
        private int size;

        public NodeBuffer(int initalCapacity)
        {
            this.items = new PathNode[initalCapacity];
            this.capacity = initalCapacity;
        }

        private void ensureCapacity(int size)
        {
            int oldCapacity = capacity;
            // Grows by half the current capacity, or straight to the requested size if that is
            // larger. Capacity 100 becomes 150, while capacity 0 or 1 becomes the requested 1 or
            // 2.
            int newCapacity = oldCapacity + (oldCapacity >> 1);
            if ((newCapacity - size) < 0)
            {
                newCapacity = size;
            }

            items = Arrays.copyOf(items, newCapacity);
            capacity = newCapacity;
        }

        public void add(PathNode node)
        {
            if (this.size >= capacity) {
                ensureCapacity(this.size + 1);
            }
            items[this.size++] = node;
        }

        /**
         * Only resets the count. Stale entries stay in the array until later adds overwrite them,
         * and drainTo never reads past size.
         */
        public void clear()
        {
            size = 0;
        }

        public void drainTo(Collection<PathNode> sink)
        {
            for (int i = 0; i < size; i++)
            {
                sink.add(items[i]);
            }
        }
    }

    /**
     * Chains longer than the sum of both limits keep only their first 500 and last 100 references;
     * either value can be overridden through a system property.
     */
    private final static int referencesBeforeCollapse = Integer.getInteger("zendeno.referencesBeforeCollapse", 500);

    private final static int referencesAfterCollapse = Integer.getInteger("zendeno.referencesAfterCollapse", 100);


    /**
     * Runs the backward search from request.getStart() until the queue is empty or maxResults
     * paths were counted, where 0 means no limit. Cancellation is checked once per dequeued node,
     * and running out of memory is turned into ValueResult(true) instead of being thrown.
     */
    public static ValueResult findRootPaths(final AbstractHeapAnalysis dataSource, RootPathRequest request) throws IOException {
        try {
            ReferencePath<FrameRef2> path = new ReferencePath<FrameRef2>(null);
            boolean useClassRefs = request.isUseClassRefs();
            boolean allowWeakRefs = request.isAllowWeakRefs();
            PriorityQueue<PathNode> queue = new PriorityQueue<>();

            // collects the nodes found for one search node before they are added to the queue
            NodeBuffer buffer = new NodeBuffer(100);

            // Shared by the whole search. An id is set when it is first queued, so each object
            // gets at most one node and cycles in the referrer graph come to an end.
            BitSet visited = new BitSet();

            Int2ObjectMap<ClassDump> instanceMap = dataSource.getInstanceById();

            // filters the objects whose gc root references are processed
            IntOpenHashSet rootReached = new IntOpenHashSet();

            // The start is a plain node with no parent and depth 0; its id is narrowed from the
            // request's long value to an int.
            ObjectNode start = new ObjectNode((int) request.getStart(), null);

            queue.add(start);

            int pathCount = 0;

            while (!queue.isEmpty() && (request.getMaxResults() == 0 || pathCount < request.getMaxResults())) {
                PathNode searchNode = queue.remove();

                dataSource.checkCancelled();
                buffer.clear();

                int id = searchNode.getId();
                // Yields the referrers of id, with weak referrers only when the request allows
                // them. The loop below also checks each value for GC-root and class markers before
                // treating it as an object id.
                IntIterator offsets = dataSource.getReferrers(id, allowWeakRefs);
                while (offsets.hasNext())
                {
                    int targetId = offsets.nextInt();
                    boolean skipCycleDetection = false;

                    // check whether it's a gc root
                    if (AbstractHeapAnalysis.isGcRootMarker(targetId)) {
                        // A marker is not an object, so it is neither queued nor marked visited.
                        skipCycleDetection = true;

                        if (rootReached.contains(id)) {
                            ReferencePath<FrameRef2> localPath = extractPath(path, searchNode, dataSource, request.isCollapse(), allowWeakRefs);
                            if (localPath != null) {
                                List<AnnotatedReference> nodePath = new ArrayList<>();
                                // The root frames for id are appended after the chain that runs
                                // from the start object up to id.
                                dataSource.addGcRootReferences(id, nodePath);

                                for (FrameRef2 reference : nodePath) {
                                    localPath.append(reference);
                                }

                                ++pathCount;

                                // && binds tighter than ||, so this stops when stopAtGcRoot is set
                                // or when the nonzero limit was just reached. Clearing the buffer
                                // drops the children already staged for this node.
                                if (stopAtGcRoot || pathCount == request.getMaxResults() && request.getMaxResults() > 0) {
                                    buffer.clear();
                                    break;
                                }
                            }
                        }
                    }

                    // check whether targetId is a class
                    if (AbstractHeapAnalysis.isClassMarker(targetId)) {
                        skipCycleDetection = true;
                        // The class marker belongs to the current node, so the class record is
                        // looked up by id, not by the marker. Nodes without a class record, class
                        // description or collection info are skipped.
                        ClassDump dump = instanceMap.get(id);
                        if (dump == null || dump.getClassDesc() == null || dump.getClassDesc().getCollectionInfo() == null) {
                            continue;
                        }
                        // Each unvisited id listed in the class's collection info becomes a child
                        // of the current node in the search tree.
                        IntIterator iterator = dump.getClassDesc().getCollectionInfo().intIterator();
                        while (iterator.hasNext()) {
                            int newId = iterator.nextInt();
                            if (!visited.get(newId)) {
                                visited.set(newId);
                                buffer.add(new ObjectNode(newId, searchNode));
                            }
                        }
                    }

                    // root and class markers are no regular references
                    if (skipCycleDetection) {
                        continue;
                    }

                    // With class references on, a referrer that is a class ends the chain. The
                    // path up to the current node is rebuilt, the class's references to id are
                    // appended, and the class is marked visited but never queued.
                    if (useClassRefs && instanceMap.get(targetId) != null) {
                        ReferencePath<FrameRef2> localPath = extractPath(path, searchNode, dataSource, request.isCollapse(), allowWeakRefs);
                        if (localPath == null) {
                            continue;
                        }
                        List<AnnotatedReference> nodePath = new ArrayList<>();
                        dataSource.collectReferencesTo(nodePath, targetId, id, true);
                        for (FrameRef2 reference : nodePath) {
                            localPath.append(reference);
                        }
                        visited.set(targetId);
                        ++pathCount;

                        // Unlike the GC-root case, stopAtGcRoot plays no part here; only a nonzero
                        // maxResults breaks out early.
                        if (pathCount == request.getMaxResults() && request.getMaxResults() > 0) {
                            buffer.clear();
                            break;
                        }

                        continue;
                    }

                    if (!visited.get(targetId)) {
                        visited.set(targetId);
                        buffer.add(new ObjectNode(targetId, searchNode));
                    }
                }

                // Children reach the queue only after all referrers of this node were seen, so a
                // break above leaves the queue unchanged.
                buffer.drainTo(queue);
            }

            return new ValueResult(path);
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
            return new ValueResult(true);
        }
    }

    /**
     * Rebuilds the chain for searchNode and returns the extended path. It returns null when a hop
     * has no reference record, or when weak references are off and a hop passes through a weak
     * referent. Example: for start S, first referrer A and its referrer B, searchNodes is [B, A,
     * S]. The loop first looks up references from A to S, then from B to A, so frames run from the
     * start object outward.
     */
    private static ReferencePath<FrameRef2> extractPath(ReferencePath<FrameRef2> path, PathNode searchNode, AbstractHeapAnalysis dataSource, boolean shouldCollapse, boolean allowWeakRefs) throws IOException {
        ArrayList<PathNode> searchNodes = new ArrayList<>();

        while (searchNode != null)
        {
            searchNodes.add(searchNode);
            searchNode = searchNode.getParent();
        }

        List<FrameRef2> pathElements = new ArrayList<>();
        // The last entry is the start node, because the walk above ends at the node without a
        // parent.
        PathNode child = searchNodes.getLast();
        for (int i = searchNodes.size() - 2; i >= 0; i--)
        {
            PathNode parent = searchNodes.get(i);
            ArrayList<AnnotatedReference> frames = new ArrayList<>();
            // Only the first frame of each hop is kept. An empty list means the hop cannot be
            // shown, so the whole chain is rejected.
            dataSource.collectReferencesTo(frames, parent.getId(), child.getId(), true);
            if (frames.isEmpty())
            {
                return null;
            }
            child = parent;
            FrameRef2 frame = frames.getFirst();

            ClassRecord description = dataSource.getClassDescs().get(frame.getStartTime());
            if (description != null) {
                ArrayList<FieldInfo> allFields = description.getAllFields();
                if (allFields != null) {
                    // Rejects the hop when weak references are off, the frame is an instance
                    // field, the field at position getDepth is flagged as a referent field, and
                    // the holder's reference type counts as weak.
                    if (!allowWeakRefs && frame.getStyleSource() == ReferenceType.INSTANCE_FIELD && allFields.get(frame.getDepth()).isReferentField() && dataSource.isWeakReferenceType(description.getReferenceType())) {
                        return null;
                    }
                }
            }

            pathElements.add(frame);
        }

        if (shouldCollapse)
        {
            // Collapsing runs before the length cap, so the 500/100 split applies to the collapsed
            // list.
            pathElements = dataSource.getCollectionTypes().collapse(pathElements);
        }

        // Example: 1000 elements keep indexes 0 to 499, then one COLLAPSED_REFERENCES frame, then
        // indexes 900 to 999. A list of exactly 600 elements is kept in full.
        if (pathElements.size() > referencesBeforeCollapse + referencesAfterCollapse)
        {
            for (int i = 0; i < referencesBeforeCollapse; i++)
            {
                // append returns the path to keep extending, so the result is reassigned at each
                // step.
                path = path.append(pathElements.get(i));
            }
            path = path.append(new FrameRef2(ReferenceType.COLLAPSED_REFERENCES, 0, 0, 0, null));
            for (int i = pathElements.size() - referencesAfterCollapse; i < pathElements.size(); i++)
            {
                path = path.append(pathElements.get(i));
            }
        }
        else
        {
            for (FrameRef2 frame : pathElements)
            {
                path = path.append(frame);
            }
        }
        return path;
    }
}
