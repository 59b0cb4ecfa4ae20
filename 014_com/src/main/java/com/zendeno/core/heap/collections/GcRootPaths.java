/*
 * Searches from one object toward objects marked as GC roots, expanding nodes in order of
 * increasing depth, and grows a ReferenceTreeNode tree with one branch per path found. findPaths
 * takes the shallowest PathNode from a priority queue and reads the ids that reader.getItemAt
 * lists for that object. Unvisited ids are buffered as children of that node, and a shared BitSet
 * lets each id be queued once. When a root marker appears, extendPath rebuilds the chain back to
 * the start object and turns each hop into an ObjectReference. The loop ends when the requested
 * count of paths is reached or the queue runs dry.
 */
package com.zendeno.core.heap.collections;

import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassRecord;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.calltree.ObjectReference;
import com.zendeno.core.calltree.ReferenceTreeNode;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.messages.StatusPayload;
import com.zendeno.core.snapshot.SingleObjectResponse;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections2.maps.IntKeyMap;
import com.zendeno.core.util.collections2.sets.IntHashSet;
import com.zendeno.core.util.collections2.sets.IntSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Breadth-first search for reference paths to GC roots
 */
public class GcRootPaths {
    /**
     * Read once per class load from the system property, with a default of true. When true,
     * finding a root stops the scan of that object's entries and drops the children already
     * buffered, so no path runs on past a GC root. When false, only the requested count stops the
     * scan.
     */
    private static boolean stopAtGcRoot = Boolean.parseBoolean(System.getProperty("zendeno.stopAtGcRoot", "true"));

    /**
     * Gathers the children of one node so they can be pushed onto the queue together after the
     * node is fully scanned. Clearing it discards them, which is how a node's pending children are
     * dropped when a path ends at that node.
     */
    private static class NodeBuffer {
        private int capacity;
        private int size;
        private PathNode[] items;

        /**
         * Constructor
         *
         * @param n initial capacity
         */
        public NodeBuffer(int n) {
            items = new PathNode[n];
            capacity = n;
        }

        /**
         * Grow the list
         *
         * @param i minimum required capacity
         */
        private void grow(int i) {
            // Grows capacity by half. For example, 100 becomes 150. If that is still below the
            // required size i, i is used instead, so a capacity of 0 grows to exactly 1.
            int newCapacity = capacity + (capacity >> 1);
            if (newCapacity - i < 0) {
                newCapacity = i;
            }
            items = Arrays.copyOf(items, newCapacity);
            capacity = newCapacity;
        }

        /**
         * Append an element
         *
         * @param node node to append
         */
        public void add(PathNode node) {
            if (size >= capacity) {
                grow(size + 1);
            }
            items[size++] = node;
        }

        /**
         * Resets the buffer
         */
        public void clear() {
            // Only the size is reset, and stale entries stay in the array until add overwrites
            // them. drainTo reads just the first size slots, so they are never seen.
            size = 0;
        }

        /**
         * Adds the buffered nodes to a collection
         *
         * @param col bucket to drain to
         */
        public void drainTo(Collection<PathNode> col) {
            for (int i = 0; i < size; ++i) {
                col.add(items[i]);
            }
        }
    }

    /**
     * A link in the chain back to the start object. The start node has depth 0 and each child has
     * its parent's depth plus 1. compareTo orders nodes by depth, so the PriorityQueue hands out
     * the shallowest nodes first, which gives breadth-first order. Ties come out in no fixed
     * order.
     */
    private static abstract class PathNode implements Comparable {
        private PathNode parent;
        private int depth;

        PathNode(PathNode parent) {
            this.parent = parent;
            if (parent != null) {
                depth = parent.depth + 1;
            }
        }

        public abstract int getObjectId();

        public int depthDiff(PathNode node) {
            return depth - node.depth;
        }

        public PathNode getParent() {
            return parent;
        }

        public int compareTo(Object o) {
            return depthDiff((PathNode) o);
        }
    }

    private static class ObjectNode extends PathNode {
        private int objectId;

        ObjectNode(int objectId, PathNode parent) {
            super(parent);
            this.objectId = objectId;
        }

        @Override
        public int getObjectId() {
            return objectId;
        }
    }

    public static SingleObjectResponse findPaths(HeapAnalysis reader, StatusPayload request) throws IOException {
        try {
            // Every found path is added below this root, which carries an empty ObjectReference,
            // and the whole tree is returned.
            ReferenceTreeNode treeRoot = new ReferenceTreeNode(new ObjectReference());

            // When set, a neighbour id that is a class in classIndex ends a path at once instead
            // of being queued.
            boolean byValues = request.isRecursive();
            // Passed to getItemAt and, as noInstances, to extendPath. There, true skips the
            // weak-referent check.
            boolean truncated = request.isComplete();
            PriorityQueue<PathNode> queue = new PriorityQueue<PathNode>();
            NodeBuffer nodeBuffer = new NodeBuffer(100);
            BitSet visited = new BitSet();
            IntKeyMap<ClassRecord> classIndex = reader.getIdIndex();
            IntSet gcRoots = new IntHashSet();
            // The start object id is taken from request.getTimestamp() and narrowed to int.
            queue.add(new ObjectNode((int) request.getTimestamp(), null));
            int count = 0;
            // A count of 0 means there is no limit on the number of paths.
            while (!queue.isEmpty() && (request.getCount() == 0 || count < request.getCount())) {
                PathNode current = queue.remove();
                reader.reportProgress();
                nodeBuffer.clear();
                int index = current.getObjectId();
                IntIterator iterator = reader.getItemAt(index, truncated);
                while (iterator.hasNext()) {
                    int i = iterator.next();
                    boolean skipBacklink = false;
                    // The marker means the current object is a GC root. gcRoots.add succeeds only
                    // the first time, so each root object yields at most one path even if several
                    // markers are listed.
                    if (HeapAnalysis.isGcRootMarker(i)) {
                        skipBacklink = true;
                        if (gcRoots.add(index)) {
                            // extendPath returns null when some hop has no reference or goes
                            // through a weak referent. In that case nothing is added and count
                            // does not rise.
                            ReferenceTreeNode child = extendPath(treeRoot, current, reader, request.isTruncated(), truncated);
                            if (child != null) {
                                List<ObjectReference> referenceList = new ArrayList<ObjectReference>();
                                // The root's own reference details are attached as children of the
                                // last node of the path.
                                reader.getGcRootReferences(index, referenceList);
                                for (ObjectReference ref : referenceList) {
                                    child.addChild(ref);
                                }
                                ++count;
                                // Breaking leaves the remaining entries of this object unread. The
                                // buffer is cleared so that children gathered earlier from this
                                // node are never queued.
                                if (stopAtGcRoot || (count == request.getCount() && request.getCount() > 0)) {
                                    nodeBuffer.clear();
                                    break;
                                }
                            }
                        }
                    }
                    // For a class object, every unvisited instance in its tracker becomes a child
                    // of the current node. Both marker kinds then skip the plain neighbour
                    // handling below.
                    if (HeapAnalysis.isClassMarker(i)) {
                        skipBacklink = true;
                        ClassRecord set = classIndex.get(index);
                        if (set != null && set.getClassData() != null && set.getClassData().getTracker() != null) {
                            IntIterator subRefs = set.getClassData().getTracker().iterator();
                            while (subRefs.hasNext()) {
                                int subIndex = subRefs.next();
                                if (!visited.get(subIndex)) {
                                    visited.set(subIndex);
                                    nodeBuffer.add(new ObjectNode(subIndex, current));
                                }
                            }
                        }
                    }
                    if (skipBacklink) {
                        continue;
                    }
                    // The path ends at the class i. The references from i to the current object
                    // are added as children of the path's last node.
                    if (byValues && classIndex.get(i) != null) {
                        ReferenceTreeNode child = extendPath(treeRoot, current, reader, request.isTruncated(), truncated);
                        if (child == null) {
                            continue;
                        }
                        List<ObjectReference> tmp = new ArrayList<ObjectReference>();
                        reader.findReferences(tmp, i, index, true);
                        for (ObjectReference ref : tmp) {
                            child.addChild(ref);
                        }
                        visited.set(i);
                        ++count;
                        // Unlike the root case, this stop depends only on the count, not on
                        // stopAtGcRoot.
                        if (count == request.getCount() && request.getCount() > 0) {
                            nodeBuffer.clear();
                            break;
                        }
                    } else if (!visited.get(i)) {
                        visited.set(i);
                        nodeBuffer.add(new ObjectNode(i, current));
                    }
                }
                // Children enter the queue only after the whole entry list is read, so a break
                // that cleared the buffer keeps them all out.
                nodeBuffer.drainTo(queue);
            }
            return new SingleObjectResponse(treeRoot);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // Running out of memory yields an error response instead of a partial tree.
            return new SingleObjectResponse(true);
        }
    }

    /**
     * Collects the chain from current back to the start object, then walks it from the start
     * outward. For each hop it takes the first reference that findReferences reports from the node
     * further out to the node before it. It returns null if a hop has no reference. It also
     * returns null when, unless noInstances is set, the reference is an instance field flagged as
     * referent in a class whose ref kind the reader counts as weak. Otherwise it nests the
     * references under root and returns the deepest node.
     */
    private static ReferenceTreeNode extendPath(ReferenceTreeNode root, PathNode current, HeapAnalysis reader, boolean truncated,
            boolean noInstances) throws IOException {
        ArrayList<PathNode> tmp1 = new ArrayList<PathNode>();
        while (current != null) {
            tmp1.add(current);
            current = current.getParent();
        }
        List<ObjectReference> path1 = new ArrayList<ObjectReference>();
        // The last node in tmp1 has no parent, so it is the start object.
        PathNode child = tmp1.get(tmp1.size() - 1);
        for (int i = tmp1.size() - 2; i >= 0; --i) {
            PathNode parent = tmp1.get(i);
            List<ObjectReference> tmp = new ArrayList<ObjectReference>();
            reader.findReferences(tmp, parent.getObjectId(), child.getObjectId(), true);
            if (tmp.size() == 0) {
                return null;
            }
            ObjectReference ref = tmp.get(0);
            // The referring class is looked up by ref.getClassId() in reader.getItems().
            // getFieldIndex then indexes into its full field list.
            ClassData type = (ClassData) reader.getItems().get(ref.getClassId());
            ArrayList<FieldDescriptor> fields = type.getAllFields();
            if (fields != null) {
                if (!noInstances && ref.getType() == ReferenceType.INSTANCE_FIELD
                        && fields.get(ref.getFieldIndex()).isReferent() && reader.isWeakRefKind(type.getRefKind())) {
                    return null;
                }
            }
            path1.add(ref);
            child = parent;
        }
        if (truncated) {
            // When the flag is set, the reader's path compressor may shorten the reference list
            // before it is added to the tree.
            path1 = reader.getPathCompressor().compress(path1);
        }
        for (ObjectReference object : path1) {
            // root is reassigned each time, so each reference nests under the previous one. The
            // final value is the node where root references are attached.
            root = root.addChild(object);
        }
        return root;
    }
}
