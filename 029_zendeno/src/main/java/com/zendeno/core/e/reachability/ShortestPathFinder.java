/*
 * Finds a short chain of references between two heap items, trying the directions the request
 * enables: first to second, then second to first, then ignoring direction. Each attempt is a
 * breadth-first search over SearchNodes ordered by depth. A PathVisitor is handed to the
 * analysis's record scan to follow outgoing references. In undirected mode the search also walks
 * referrers and records those hops as ReverseSearchNodes. The visitor and search loop share one
 * visited BitSet and queue. When the target is met, buildPath follows parent links back to the
 * source and turns every hop into an annotated reference, read in the direction its node type
 * records.
 */
package com.zendeno.core.e.reachability;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import com.zendeno.agent.util.filter.ThreadIdPredicate;
import com.zendeno.agent.util.filter.ThreadIdSet;
import com.zendeno.core.protocol.heap.messages.PathRequest;
import com.zendeno.core.data.ItemListResult;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.HeapEntry;
import com.zendeno.core.heap2.AnnotatedReference;
import com.zendeno.core.heap2.ClassDump;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FrameRef2;
import com.zendeno.core.heap2.HeapItem;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.heapdump.writer.RecordVisitor;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.storage.buffer.AbstractBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class ShortestPathFinder {

    /**
     * Later modes run only while no path has been found, so the undirected search happens only if
     * the enabled directed ones fail. A null path is wrapped as is when nothing is found, and
     * running out of memory yields ItemListResult(true).
     */
    public static ItemListResult findPath(AbstractHeapAnalysis dataSource, PathRequest request) throws IOException {
        try {
            List<AnnotatedReference> path = null;

            dataSource.updateProgress(ProgressState.SEARCHING_FIRST_TO_SECOND, 0);

            if (request.isFirstToSecond()) {
                // Each phase that actually runs is announced with -1 as its progress value.
                dataSource.updateProgress(ProgressState.SEARCHING_FIRST_TO_SECOND, -1);
                path = searchPath(dataSource, (int) request.getFirstId(), (int) request.getSecondId(), true, request.isAllowWeakRefs(), request.isUseClassRefs());
            }

            if (request.isSecondToFirst() && path == null) {
                dataSource.updateProgress(ProgressState.SEARCHING_SECOND_TO_FIRST, -1);
                path = searchPath(dataSource, (int) request.getSecondId(), (int) request.getFirstId(), true, request.isAllowWeakRefs(), request.isUseClassRefs());
            }

            if (request.isUndirected() && path == null) {
                dataSource.updateProgress(ProgressState.SEARCHING_UNDIRECTED, -1);
                // Same ids as the first search, but with directed false the referrers of each node
                // are walked as well.
                path = searchPath(dataSource, (int) request.getFirstId(), (int) request.getSecondId(), false, request.isAllowWeakRefs(), request.isUseClassRefs());
            }

            return new ItemListResult(path);
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
            return new ItemListResult(true);
        }
    }


    /**
     * Node of the search tree. depth counts hops from the source and is the only ordering key of
     * the queue, so nodes are dequeued breadth-first.
     */
    private static class SearchNode implements Comparable {

        private SearchNode parent;

        private int depth;

        private int id;

        SearchNode(int id, SearchNode parent) {
            this.id = id;
            this.parent = parent;

            if (parent != null) {
                this.depth = parent.depth + 1;
            }
        }

        public int compareDepth(SearchNode node) {
            return depth - node.depth;
        }

        public int compareTo(Object obj) {
            return compareDepth((SearchNode) obj);
        }
    }


    /**
     * Marks a node reached through a referrer rather than through an outgoing reference. buildPath
     * then reads the reference from this node to its parent instead of from parent to node.
     */
    private static class ReverseSearchNode extends SearchNode {

        ReverseSearchNode(int id, SearchNode parent) {
            super(id, parent);
        }
    }

    /**
     * Receives the records scanned for the current node and queues every unvisited item they refer
     * to, as children of current. When the target shows up it sets found and returns false, and
     * that false is passed back from each caller up the chain.
     */
    private static class PathVisitor extends RecordVisitor
    {
        private final boolean useClassRefs;
        private final boolean allowWeakRefs;
        private final int target;
        private final BitSet visited;
        private final PriorityQueue<SearchNode> queue;
        /**
         * Tested with a record's class id before the edge from an instance to its class is
         * followed.
         */
        private final ThreadIdPredicate referenceFilter = new ThreadIdSet();
        private final HeapWalker walker;
        private final Int2ObjectMap<ClassDump> instanceMap;
        private final Map<ClassRecord, ClassDump> fieldMap;
        private final AbstractBuffer classCache;

        /**
         * Set by searchPath before each scan so that new children get the right parent.
         */
        SearchNode current;
        boolean found;

        public PathVisitor(AbstractHeapAnalysis dataSource, boolean useClassRefs, boolean allowWeakRefs, int target, BitSet visited, PriorityQueue<SearchNode> queue)
        {
            this.useClassRefs = useClassRefs;
            this.allowWeakRefs = allowWeakRefs;
            this.target = target;
            this.visited = visited;
            this.queue = queue;
            walker = new HeapWalker(dataSource);
            instanceMap = dataSource.getInstanceById();
            fieldMap = dataSource.getClassDumpMap();
            classCache = dataSource.getHeapReader();
        }

        @Override
        public boolean acceptRecord(HeapRecord record) throws IOException
        {
            // For a class record with a known class dump, class references on means only its
            // static object values are followed, or every value when the class has no static field
            // list. With class references off, the walker visits the class's references through
            // visitReference.
            if (record.getType() == HeapItemType.CLASS)
            {
                ClassDump dump = instanceMap.get(record.getPosition());
                if (dump != null)
                {
                    if (useClassRefs)
                    {
                        ArrayList<Object> values = dump.getValues(classCache);
                        ArrayList<FieldInfo> statics = record.getClassDesc().getStaticFields();
                        if (statics == null)
                        {
                            for (int i = 0 ; i < values.size(); i++)
                            {
                                // Values are boxed longs holding item ids, narrowed to int.
                                if (!visitNode((int)(long)(Long) values.get(i)))
                                {
                                    return false;
                                }
                            }
                        }
                        else
                        {
                            for (int i = 0 ; i < statics.size(); i++)
                            {
                                if (statics.get(i).isObjectType())
                                {
                                    if (!visitNode((int)(long)(Long) values.get(i)))
                                    {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        walker.visitReferences(dump, this);
                    }

                    // A handled class record always returns false, whether or not the target was
                    // found.
                    return false;
                }
            }
            else if (!useClassRefs)
            {
                // For other records with class references off, the edge from the item to its class
                // dump is followed if the class id passes the filter.
                ClassRecord description = record.getClassDesc();

                if (description != null && referenceFilter.test(description.getClassId()))
                {
                    ClassDump classDump = fieldMap.get(description);
                    if (classDump != null)
                    {
                        if (!visitNode((int) classDump.getIndex()))
                        {
                            return false;
                        }
                    }
                }
            }

            return true;
        }

        @Override
        public boolean visitReference(int target, int fieldId, boolean weak) throws IOException
        {
            // Weak references are skipped but return true, like any reference that does not end
            // the search.
            if (!allowWeakRefs && weak)
            {
                return true;
            }

            return visitNode(target);
        }

        /**
         * Returns false only when id is the target, and ignores id -1. With class references on,
         * classes are never queued, so a class is reached only when it is the target itself.
         */
        private boolean visitNode(int id)
        {
            if (id == -1)
            {
                return true;
            }
            if (id == target)
            {
                found = true;
                return false;
            }
            if (!useClassRefs || instanceMap.get(id) == null)
            {
                if (!visited.get(id))
                {
                    visited.set(id);
                    SearchNode child = new SearchNode(id, this.current);
                    queue.add(child);
                }
            }
            return true;
        }
    }

    /**
     * Breadth-first search from source that returns the path once target is found, or null after
     * the queue runs empty. The forward step always runs. The backward step through referrers runs
     * only when directed is false and, with class references on, the node is not a class.
     */
    private static List<AnnotatedReference> searchPath(AbstractHeapAnalysis dataSource, int source, int target, boolean directed, boolean allowWeakRefs, boolean useClassRefs) throws IOException {
        PriorityQueue<SearchNode> queue = new PriorityQueue<>();

        BitSet visited = new BitSet();

        Int2ObjectMap<ClassDump> instanceMap = dataSource.getInstanceById();

        SearchNode start = new SearchNode(source, null);

        queue.add(start);

        // The visitor shares queue and visited with this loop, so the nodes it adds are processed
        // here in depth order.
        PathVisitor pathVisitor = new PathVisitor(dataSource, useClassRefs, allowWeakRefs, target, visited, queue);

        while (!queue.isEmpty()) {
            SearchNode searchNode = queue.remove();
            dataSource.checkCancelled();

            int id = searchNode.id;

            pathVisitor.current = searchNode;
            dataSource.scanRecord(id, pathVisitor);
            if (pathVisitor.found)
            {
                // The target was reached through an outgoing reference of searchNode, so it gets a
                // plain node and buildPath reads the hop from parent to child.
                return buildPath(dataSource, useClassRefs, new SearchNode(target, searchNode));
            }

            if (directed || (useClassRefs && instanceMap.get(id) != null))
            {
                continue;
            }

            IntIterator offsets = dataSource.getReferrers(id, allowWeakRefs);
            while (offsets.hasNext())
            {
                int targetId = offsets.nextInt();

                // Class markers are followed only with class references off, and only if the
                // current item is a class record whose collection info lists ids. Each listed id
                // becomes a reverse child, and finding the target among them ends the search at
                // once.
                if (AbstractHeapAnalysis.isClassMarker(targetId))
                {
                    if (!useClassRefs)
                    {
                        HeapEntry heapEntry = dataSource.getRecord(id);
                        if (heapEntry.getType() == HeapItemType.CLASS && heapEntry.getClassDesc() != null && heapEntry.getClassDesc().getCollectionInfo() != null)
                        {
                            IntIterator iterator = heapEntry.getClassDesc().getCollectionInfo().intIterator();
                            while (iterator.hasNext())
                            {
                                int newId = iterator.nextInt();

                                if (newId == target)
                                {
                                    return buildPath(dataSource, false, new ReverseSearchNode(target, searchNode));
                                }
                                else if (!visited.get(newId))
                                {
                                    visited.set(newId);
                                    ReverseSearchNode parent = new ReverseSearchNode(newId, searchNode);
                                    queue.add(parent);
                                }
                            }
                        }
                    }
                    continue;
                }

                // A referrer that is the target itself ends the search with a reverse hop.
                if (targetId == target) {
                    return buildPath(dataSource, useClassRefs, new ReverseSearchNode(target, searchNode));
                }

                if (AbstractHeapAnalysis.isItemIndex(targetId)) {

                    // ignore this if it was already visited
                    if (visited.get(targetId)) {
                        continue;
                    }

                    boolean add = false;

                    // we traverse the graph backward, so we have to check which instances have a reference to the
                    // predecessor we return as a parent
                    ClassDump instance = instanceMap.get(targetId);
                    if (instance == null) {
                        add = true;
                    } else {
                        ArrayList<Object> values = instance.getValues(dataSource.getHeapReader());
                        ArrayList<FieldInfo> staticFieldRefs = instance.getClassDesc().getStaticFields();
                        if (staticFieldRefs == null) {
                            for (int j = 0; !add && j < values.size(); j++) {
                                if ((int) (long) (Long) values.get(j) == id) {
                                    add = true;
                                }
                            }
                        } else {
                            for (int j = 0; !add && j < staticFieldRefs.size(); j++) {
                                if (staticFieldRefs.get(j).isObjectType() && (int) (long) (Long) values.get(j) == id) {
                                    add = true;
                                }
                            }
                        }
                        if (!useClassRefs && instance.getClassLoaderRef() != null && (int) instance.getClassLoaderRef().getObjectId() == id) {
                            add = true;
                        }
                    }

                    // only follow the predecessor if it contains a reference to the successor
                    if (add) {
                        // Marked visited only when accepted, so a class rejected here can still be
                        // queued later from another node.
                        visited.set(targetId);
                        ReverseSearchNode parent = new ReverseSearchNode(targetId, searchNode);
                        queue.add(parent);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Traverses up the graph given by the search nodes' parent links to build the path that led to target.
     *
     * @param dataSource      the heap analysis.
     * @param rawData         whether the search used class references.
     * @param targetSearchNode the search node of the target
     * @return the references along the path.
     */
    private static List<AnnotatedReference> buildPath(AbstractHeapAnalysis dataSource, boolean rawData, SearchNode targetSearchNode) throws IOException {
        List<AnnotatedReference> path = new ArrayList<>();

        SearchNode child = targetSearchNode;
        SearchNode parent = child.parent;

        HeapItem targetItem = null;

        // Walks from the target node up to the source, one hop between child and parent per
        // iteration, so the list runs from the target back toward the source.
        while (parent != null) {
            ArrayList<AnnotatedReference> references = new ArrayList<>();
            // For a reverse node the reference goes from child to parent and the annotated item is
            // parent; otherwise it goes from parent to child and the item is child. Example:
            // source S, forward child A, and target T found as a referrer of A give first the
            // reference from T to A, then from S to A, both annotated with A.
            if (child instanceof ReverseSearchNode) {
                dataSource.collectReferencesTo(references, child.id, parent.id, !rawData);
                // The item is reread only when the one carried over from the previous hop does not
                // have the needed index.
                if (targetItem == null || (int) targetItem.getIndex() != parent.id) {
                    targetItem = dataSource.readItemByIndex(parent.id, false);
                }
            } else {
                dataSource.collectReferencesTo(references, parent.id, child.id, !rawData);
                if (targetItem == null || (int) targetItem.getIndex() != child.id) {
                    targetItem = dataSource.readItemByIndex(child.id, false);
                }
            }
            // Only the first reference of each hop is kept. Its parent reference is carried to the
            // next hop as the candidate item.
            FrameRef2 reference = references.getFirst();
            path.add(new AnnotatedReference(reference, targetItem));
            targetItem = reference.getParentRef();
            child = parent;
            parent = child.parent;
        }

        return path;
    }
}
