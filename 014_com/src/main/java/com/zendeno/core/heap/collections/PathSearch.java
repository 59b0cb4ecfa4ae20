/*
 * Finds one shortest chain of references that links two objects and returns it as a list of
 * TaggedReference. findPath tries up to three searches in turn: first to second, second to first,
 * then undirected. It stops at the first search that yields a path and sets the progress phase
 * before each one. Each search takes SearchNodes from a depth-ordered priority queue and lets
 * reader.visitObject feed the object's records to a SearchVisitor, which queues unvisited ids and
 * flags the target. The undirected search also queues referrers as ReferrerNodes. buildPath then
 * walks the parent chain and resolves each hop with findReferences, in the direction that the node
 * kind gives.
 */
package com.zendeno.core.heap.collections;

import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassRecord;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.calltree.ObjectReference;
import com.zendeno.core.calltree.TaggedReference;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectInfo;
import com.zendeno.core.dump.outgoing.RecordEntry;
import com.zendeno.core.heap.outgoing.RecordVisitor;
import com.zendeno.core.messages.progress.ProgressPhase;
import com.zendeno.core.messages.request.heap.PathRequest;
import com.zendeno.core.messages.snapshot.PathListResponse;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections2.maps.IntKeyMap;
import com.zendeno.core.util.collections2.sets.LongKeyIndex;
import com.zendeno.core.util.collections2.sets.LongKeySet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Search for a shortest reference path between two objects
 */
public class PathSearch {
    /**
     * Object ids are narrowed to int. If no enabled search finds a path, the response carries a
     * null path.
     */
    public static PathListResponse findPath(HeapAnalysis reader, PathRequest req) throws IOException {
        try {
            List<TaggedReference> path = null;
            reader.setProgress(ProgressPhase.SEARCHING_FIRST_TO_SECOND, 0L);
            if (req.isFirstToSecond()) {
                reader.setProgress(ProgressPhase.SEARCHING_FIRST_TO_SECOND, -1L);
                // In the argument list, true means directed, byValue becomes the visitor's
                // includeReverse and the getItemAt flag, and byFields becomes the fields mode.
                path = search(reader, (int) req.getFirstId(), (int) req.getSecondId(), true, req.isByValue(), req.isByFields());
            }
            // Runs only when the earlier search was skipped or found nothing. The undirected pass
            // below follows the same rule.
            if (req.isSecondToFirst() && path == null) {
                reader.setProgress(ProgressPhase.SEARCHING_SECOND_TO_FIRST, -1L);
                path = search(reader, (int) req.getSecondId(), (int) req.getFirstId(), true, req.isByValue(), req.isByFields());
            }
            if (req.isUndirected() && path == null) {
                reader.setProgress(ProgressPhase.SEARCHING_UNDIRECTED, -1L);
                // With directed false, referrers of each object are queued as well as the objects
                // it references.
                path = search(reader, (int) req.getFirstId(), (int) req.getSecondId(), false, req.isByValue(), req.isByFields());
            }
            return new PathListResponse(path);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // Running out of memory yields an error response instead of a path.
            return new PathListResponse(true);
        }
    }

    /**
     * A node of the search tree. compareTo orders nodes by depth (0 at the start), so the queue
     * hands out the shallowest first and the first hit gives a shortest path.
     */
    private static class SearchNode implements Comparable {
        private int index;
        private SearchNode parent;
        private int depth;

        SearchNode(int index, SearchNode parent) {
            this.index = index;
            this.parent = parent;
            if (parent != null) {
                depth = parent.depth + 1;
            }
        }

        public int depthDiff(SearchNode node) {
            return depth - node.depth;
        }

        public int compareTo(Object o) {
            return depthDiff((SearchNode) o);
        }
    }

    /**
     * Marks a node that was reached by going from an object to one of its referrers. buildPath
     * therefore looks up the reference from this node to its parent, not from parent to node.
     */
    private static class ReferrerNode extends SearchNode {
        ReferrerNode(int index, SearchNode parent) {
            super(index, parent);
        }
    }

    /**
     * Queues the unvisited objects referenced by the current node and flags when the target is reached.
     */
    private static class SearchVisitor extends RecordVisitor {

        /**
         * Set by search before each visitObject call, so nodes queued during the visit get the
         * right parent. found is never reset within one search.
         */
        SearchNode current;
        boolean found;
        private final boolean byFields;
        private final boolean includeReverse;
        private final int targetIndex;
        private final BitSet visited;
        private final PriorityQueue<SearchNode> queue;
        /**
         * Holds class ids already handled in this search, so the class of many instances is queued
         * at most once.
         */
        private final LongKeySet filter = new LongKeyIndex();
        private final ObjectGraphWalker walker;
        private final IntKeyMap<ClassRecord> classIndex;
        private final Map<ClassData, ClassRecord> objectClasses;

        public SearchVisitor(HeapAnalysis reader, boolean byFields, boolean includeReverse, int targetIndex, BitSet visited, PriorityQueue<SearchNode> queue) {
            this.byFields = byFields;
            this.includeReverse = includeReverse;
            this.targetIndex = targetIndex;
            this.visited = visited;
            this.queue = queue;
            walker = new ObjectGraphWalker(reader);
            classIndex = reader.getIdIndex();
            objectClasses = reader.getClassMap();
        }

        @Override
        public boolean visitEntry(RecordEntry e) throws IOException {
            // A known class is expanded in one of two ways. In fields mode only its static values
            // are queued: all of them when there are no descriptors, otherwise only object-typed
            // fields. In the other mode the walker visits the whole class record. After a known
            // class, false is returned whether or not the target was hit, so only found tells
            // search about a hit.
            if (e.getKind() == HeapObjectType.CLASS) {
                ClassRecord set = classIndex.get(e.offset());
                if (set != null) {
                    if (byFields) {
                        List<Long> values = set.getStaticValues();
                        List<FieldDescriptor> desc = e.getObject().getStaticFields();
                        if (desc == null) {
                            for (int i = 0; i < values.size(); ++i) {
                                // enqueue returns false only when the value is the target, which
                                // ends the loop at once.
                                if (!enqueue((int) values.get(i).longValue())) {
                                    return false;
                                }
                            }
                        } else {
                            for (int i = 0; i < desc.size(); ++i) {
                                if (desc.get(i).isObjectType() && !enqueue((int) values.get(i).longValue())) {
                                    return false;
                                }
                            }
                        }
                    } else {
                        walker.walk(set, this);
                    }
                    return false;
                }
            } else if (!byFields) {
                ClassData setKey = e.getObject();
                if (setKey != null && filter.add(setKey.getId())) {
                    ClassRecord set = objectClasses.get(setKey);
                    if (set != null && !enqueue((int) set.getId())) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public boolean visitRef(int index, int field, boolean soft) throws IOException {
            // Soft references are ignored unless includeReverse is set, which comes from the
            // request's by-value flag.
            if (!includeReverse && soft) {
                return true;
            }
            return enqueue(index);
        }

        /**
         * An id of -1 is ignored. The target sets found and returns false without being queued. In
         * fields mode, class objects are never queued. Marking visited at queue time keeps each id
         * in the queue at most once.
         */
        private boolean enqueue(int index) {
            if (index != -1) {
                if (index == targetIndex) {
                    found = true;
                    return false;
                }
                if ((!byFields || classIndex.get(index) == null) && !visited.get(index)) {
                    visited.set(index);
                    SearchNode child = new SearchNode(index, current);
                    queue.add(child);
                }
            }
            return true;
        }
    }

    private static List<TaggedReference> search(HeapAnalysis reader, int start, int target, boolean directed, boolean byValue,
            boolean fields) throws IOException {
        PriorityQueue<SearchNode> queue = new PriorityQueue<SearchNode>();
        BitSet visited = new BitSet();
        IntKeyMap<ClassRecord> classIndex = reader.getIdIndex();
        queue.add(new SearchNode(start, null));
        SearchVisitor visitor = new SearchVisitor(reader, fields, byValue, target, visited, queue);
        while (!queue.isEmpty()) {
            SearchNode current = queue.remove();
            reader.reportProgress();
            int index = current.index;
            visitor.current = current;
            reader.visitObject(index, visitor);
            if (visitor.found) {
                // The target becomes a plain child of current, so buildPath looks up the reference
                // from current to the target.
                return buildPath(reader, fields, new SearchNode(target, current));
            }
            // referrers are only followed for undirected searches
            if (directed || (fields && classIndex.get(index) != null)) {
                continue;
            }
            IntIterator iterator = reader.getItemAt(index, byValue);
            while (iterator.hasNext()) {
                int i = iterator.next();
                // When the current object is a class, outside fields mode, each instance in its
                // tracker is taken as a referrer. The target among them ends the search at once.
                if (HeapAnalysis.isClassMarker(i)) {
                    if (!fields) {
                        ObjectInfo info = reader.getEntryAt(index);
                        if (info.getKind() == HeapObjectType.CLASS) {
                            ClassData data = info.getObject();
                            if (data != null && data.getTracker() != null) {
                                IntIterator instances = data.getTracker().iterator();
                                while (instances.hasNext()) {
                                    int instance = instances.next();
                                    if (instance == target) {
                                        return buildPath(reader, false, new ReferrerNode(target, current));
                                    }
                                    if (!visited.get(instance)) {
                                        visited.set(instance);
                                        queue.add(new ReferrerNode(instance, current));
                                    }
                                }
                            }
                        }
                    }
                    continue;
                }
                if (i == target) {
                    return buildPath(reader, fields, new ReferrerNode(target, current));
                }
                // isObjectId drops marker values. A referrer that is not a class is always
                // accepted. A class is accepted only if it passes the back-reference check below.
                if (HeapAnalysis.isObjectId(i) && !visited.get(i)) {
                    boolean backlink = false;
                    ClassRecord set = classIndex.get(i);
                    if (set == null) {
                        backlink = true;
                    } else {
                        // a class only counts as referrer if one of its static fields or its loader points back
                        List<Long> values = set.getStaticValues();
                        List<FieldDescriptor> desc = set.getClassData().getStaticFields();
                        if (desc == null) {
                            for (int j = 0; !backlink && j < values.size(); ++j) {
                                // A static value equal to the current id means the class points
                                // back to the current object. For example, a value of 42 while
                                // index is 42 sets backlink.
                                if (values.get(j).intValue() == index) {
                                    backlink = true;
                                }
                            }
                        } else {
                            for (int j = 0; !backlink && j < desc.size(); ++j) {
                                if (desc.get(j).isObjectType() && values.get(j).intValue() == index) {
                                    backlink = true;
                                }
                            }
                        }
                        // The class loader counts as a back-reference only outside fields mode.
                        if (!fields && set.getLoader() != null && (int) set.getLoader().getId() == index) {
                            backlink = true;
                        }
                    }
                    if (backlink) {
                        // visited is set only for accepted referrers, so a rejected class can
                        // still be reached along another path later.
                        visited.set(i);
                        queue.add(new ReferrerNode(i, current));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walks from the target node up to the start, so the list runs from the hop into the target
     * back to the first hop. For a ReferrerNode the reference is looked up from child to parent.
     * Otherwise it is looked up from parent to child. Either way the tree model belongs to the
     * object being referenced. The last byValue flag is passed to findReferences inverted.
     */
    private static List<TaggedReference> buildPath(HeapAnalysis reader, boolean byValue, SearchNode current) throws IOException {
        List<TaggedReference> path = new ArrayList<TaggedReference>();
        SearchNode child = current;
        SearchNode parent = child.parent;
        BaseTreeModel tree = null;
        while (parent != null) {
            List<ObjectReference> tmp = new ArrayList<ObjectReference>();
            if (child instanceof ReferrerNode) {
                reader.findReferences(tmp, child.index, parent.index, !byValue);
                if (tree == null || (int) tree.getId() != parent.index) {
                    tree = reader.getTreeModel(parent.index, false);
                }
            } else {
                reader.findReferences(tmp, parent.index, child.index, !byValue);
                if (tree == null || (int) tree.getId() != child.index) {
                    tree = reader.getTreeModel(child.index, false);
                }
            }
            // When several references link the two objects, the first one found is used.
            ObjectReference ref = tmp.get(0);
            path.add(new TaggedReference(ref, tree));
            // This tree model is kept for the next hop and reused only if its id matches the
            // object needed there. Otherwise getTreeModel is called again.
            tree = ref.getTreeModel();

            child = parent;
            parent = child.parent;
        }
        return path;
    }
}
