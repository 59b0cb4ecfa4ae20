/*
 * Searches backwards from a start object through its referrers and collects the reference chains
 * it finds into one CallTree. findPath takes PathNodes from a priority queue, reads each node's
 * referrers from the heap index, and either records a path ending there or queues the referrer as
 * a child node. buildPath turns a node's parent chain into nested tree children by looking up one
 * reference per step. A seen set keeps each referrer from being queued twice, and a limit above 0
 * caps how many paths are recorded.
 */
package com.zendeno.core.backref;

import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.collections.api.sets.LongSet;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.util.factory.AllocationIdFactory;
import com.zendeno.core.comm.commands.heap.ReferencePathCommand;
import com.zendeno.core.comm.data.BooleanFlagResponse;
import com.zendeno.core.heap.CallTree;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.ExtendedProfilingEvent;
import com.zendeno.core.heap.HeapTag;

import edu.emory.mathcs.backport.java.util.PriorityQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PathFinder
{
    /**
     * Links a search step to the node it was reached from; depth counts the steps from the start
     * node, which has depth 0.
     */
    private abstract static class PathNode
        implements Comparable
    {
        private PathNode parent;
        private int depth;

        PathNode(PathNode parent) {
            this.parent = parent;
            if (parent != null) {
                depth = parent.depth + 1;
            }
        }

        public abstract long key();

        public int compareDepth(PathNode pathNode) {
            // Returns the other node's depth minus this one's, so a deeper node ranks as smaller
            // and the priority queue removes the deepest waiting node first.
            return pathNode.depth - depth;
        }

        public PathNode getParent() {
            return parent;
        }

        public int compareTo(Object o) {
            return compareDepth((PathNode) o);
        }
    }

    private static class LongPathNode extends PathNode {
        private long value;

        LongPathNode(long id, PathNode parent) {
            super(parent);
            value = id;
        }

        public long key() {
            return value;
        }
    }

    private static class IntPathNode extends PathNode {
        private int value;

        /**
         * The id is narrowed to int, so key() returns only the low 32 bits of the value passed in.
         */
        IntPathNode(long id, PathNode parent) {
            super(parent);
            value = (int) id;
        }

        public long key() {
            return value;
        }
    }

    public static BooleanFlagResponse findPath(HeapAnalysis heap, ReferencePathCommand findPath) throws IOException
    {
        try {
            CallTree root = new CallTree(new ExtendedProfilingEvent());
            boolean resultsTruncated = false;
            boolean includeClassRefs = findPath.isIncludeClassRefs();
            boolean keepWeak = findPath.isKeepWeak();

            PriorityQueue queue = new PriorityQueue();
            LongSet seen = AllocationIdFactory.create(4);
            ClassLookup<?> objectMap = heap.getIdMap();
            // Holds the ids already reported through the -2 marker, so each such node yields at
            // most one labelled path.
            LongSet added = AllocationIdFactory.create(heap.getVersion());
            queue.add(new IntPathNode(findPath.getRootId().intValue(), null));

            int resultCount = 0;
            // A limit of 0 means no cap; otherwise the loop ends once resultCount reaches the
            // limit, which is what makes the inner break end the whole search.
            while (!queue.isEmpty() && (findPath.getLimit() == 0 || resultCount < findPath.getLimit())) {
                PathNode pathNode = (PathNode) queue.remove();
                heap.checkInterrupt();
                int id = (int) pathNode.key();
                IntIterator iterator = heap.getIndexReader(id, keepWeak);
                while (iterator.hasNext()) {
                    int referrer = (int) iterator.next();
                    // The -2 marker ends the chain at the current node: its path is built, and the
                    // node's own labels are attached as children of the path's last tree node.
                    if (referrer == -2L) {
                        if (added.add(id)) {
                            CallTree pathRoot = buildPath(root, pathNode, heap, findPath.isKeepWeak());
                            if (pathRoot != null) {
                                List<ExtendedProfilingEvent> refs = new ArrayList<>();
                                heap.collectLabels(id, refs);
                                for (ExtendedProfilingEvent event : refs) {
                                    pathRoot.findOrAddChild(event);
                                }
                                resultCount++;
                                if (resultCount == findPath.getLimit() && findPath.getLimit() > 0) {
                                    break;
                                }
                            }
                        }
                    }
                    else {
                        // With class references included, a referrer present in the id map ends
                        // the path: the references from that referrer to the current node are
                        // attached under the path, and the referrer is marked seen without being
                        // queued.
                        if (includeClassRefs && objectMap.get(referrer) != null) {
                            CallTree pathRoot = buildPath(root, pathNode, heap, findPath.isKeepWeak());
                            if (pathRoot != null) {
                                List<ExtendedProfilingEvent> refs = new ArrayList<>();
                                heap.collectReferences(refs, referrer, id);
                                for (ExtendedProfilingEvent event : refs) {
                                    pathRoot.findOrAddChild(event);
                                }
                                seen.add(referrer);
                                resultCount++;
                                if (resultCount == findPath.getLimit() && findPath.getLimit() > 0) {
                                    break;
                                }
                            }
                        }
                        else if (!seen.contains(referrer)) {
                            // Any other unseen referrer is queued one level deeper, with the
                            // current node as its parent.
                            seen.add(referrer);
                            queue.add(new IntPathNode(referrer, pathNode));
                        }
                    }
                }
            }
            return new BooleanFlagResponse(root, resultsTruncated);
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            // Running out of memory during the search returns a response built from true instead
            // of the tree.
            return new BooleanFlagResponse(true);
        }
    }

    /**
     * Rebuilds the chain from the start node to pathNode and adds it under root as nested
     * children. It returns the last tree node added, or null when a step is a weak instance field
     * and weak steps are excluded. For start S, referrer A and its referrer B, the steps are the
     * reference from A to S, then the one from B to A.
     */
    private static CallTree buildPath(CallTree root, PathNode pathNode, HeapAnalysis heap, boolean includeWeak) throws IOException {
        ArrayList<PathNode> list = new ArrayList<>();
        while (pathNode != null) {
            list.add(pathNode);
            pathNode = pathNode.getParent();
        }

        List<ExtendedProfilingEvent> refs = new ArrayList<>();
        // The start node sits at the end of the list because the list was filled by following
        // parents upwards from pathNode.
        PathNode child = list.get(list.size() - 1);
        for (int i = list.size() - 2; i >= 0; i--) {
            PathNode pathNode2 = list.get(i);
            // use the first reference found between the two objects
            List<ExtendedProfilingEvent> nextRefs = new ArrayList<>();
            // The later node in the chain is the referrer, so references are read from it to the
            // previous node.
            heap.collectReferences(nextRefs, (int) pathNode2.key(), (int) child.key());
            ExtendedProfilingEvent event = nextRefs.get(0);
            // Only instance-field steps are checked; the owner class's field at the event's index
            // decides whether the step is weak.
            if (!includeWeak && event.getTag() == HeapTag.INSTANCE_FIELD) {
                ClassInfo classInfo = (ClassInfo) heap.getObjectMapValues().get(event.getOwnerClassId());
                if (classInfo.getAllFields().get(event.getFieldIndex()).isWeakField()) {
                    return null;
                }
            }
            refs.add(event);
            child = pathNode2;
        }

        for (ExtendedProfilingEvent ref : refs) {
            // root is reassigned at each step, so the node returned is the one reached for the
            // last reference.
            root = root.findOrAddChild(ref);
        }

        return root;
    }
}
