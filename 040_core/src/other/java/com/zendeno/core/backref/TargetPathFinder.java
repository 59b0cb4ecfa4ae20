/*
 * Finds one chain of references linking two heap objects and returns it as a list of PathSteps.
 * findTargetPath tries up to three searches in turn: source to target along outgoing references,
 * then target to source, then a search that also follows incoming references. It stops at the
 * first search that yields a path. Each search takes SearchNodes from a priority queue and reads
 * outgoing references through a ReferenceVisitor; the non-forward mode also reads referrers from
 * the heap index and tags those steps with MarkedPathNode. buildPathFromNode then walks the parent
 * links back from the target and looks up one reference per step.
 */
package com.zendeno.core.backref;

import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.collections.api.sets.LongSet;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapEntry;
import com.zendeno.core.analysis.ReferenceVisitor;
import com.zendeno.core.util.factory.AllocationIdFactory;
import com.zendeno.core.comm.commands.heap.TargetPathCommand;
import com.zendeno.core.comm.data.PathsResponse;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.heap.ExtendedProfilingEvent;
import com.zendeno.core.heap.FieldType;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.PathStep;

import edu.emory.mathcs.backport.java.util.PriorityQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TargetPathFinder
{
    public static PathsResponse findTargetPath(HeapAnalysis heap, TargetPathCommand findRefs) throws IOException {
        try {
            List<PathStep> paths = null;
            // Progress starts at 0; each search phase that runs then reports its own state with
            // -1.
            heap.notifyProgressLong(ProgressState.SEARCHING_FIRST_TO_SECOND, 0);
            if (findRefs.isSearchForward()) {
                heap.notifyProgressLong(ProgressState.SEARCHING_FIRST_TO_SECOND, -1);
                paths = search(heap, (int) findRefs.getSourceId(), (int) findRefs.getTargetId(), true, findRefs.isIgnoreWeak(), findRefs.isIgnoreStatics());
            }
            // A later search runs only when its flag is set and the earlier searches found
            // nothing; a response built from null is returned when none of them finds a path.
            if (findRefs.isSearchReverse() && paths == null) {
                heap.notifyProgressLong(ProgressState.SEARCHING_SECOND_TO_FIRST, -1);
                paths = search(heap, (int) findRefs.getTargetId(), (int) findRefs.getSourceId(), true, findRefs.isIgnoreWeak(), findRefs.isIgnoreStatics());
            }
            if (findRefs.isSearchReferrers() && paths == null) {
                heap.notifyProgressLong(ProgressState.SEARCHING_UNDIRECTED, -1);
                paths = search(heap, (int) findRefs.getSourceId(), (int) findRefs.getTargetId(), false, findRefs.isIgnoreWeak(), findRefs.isIgnoreStatics());
            }
            return new PathsResponse(paths);
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            return new PathsResponse(true);
        }
    }

    /**
     * Returns the path from sourceId to targetId, or null when the queue empties without reaching
     * the target. With forward true only outgoing references are followed; with false, referrers
     * are followed too. The seen set is shared by both directions, so an object other than the
     * source is queued at most once.
     */
    private static List<PathStep> search(HeapAnalysis heap, final int sourceId, final int targetId,
                                         final boolean forward, final boolean ignoreWeak, final boolean ignoreStatics) throws IOException
    {
        PriorityQueue queue = new PriorityQueue();
        LongSet seen = AllocationIdFactory.create(4);
        final ClassLookup<?> objectMap = heap.getIdMap();

        queue.add(new SearchNode(sourceId, null));
        // A one-element array lets the anonymous visitor report a hit, since it can capture only
        // effectively final locals; it is cleared before each node is read.
        final boolean[] found = new boolean[1];

        while (!queue.isEmpty()) {
            final SearchNode node = (SearchNode) queue.remove();
            heap.checkInterrupt();
            int id = node.id;
            found[0] = false;

            heap.readOutgoing(id, new ReferenceVisitor() {
                public boolean visitEntry(HeapEntry descriptor) throws IOException {
                    // With ignoreStatics, a static-field entry is handled here: each
                    // reference-typed static slot of the class dump is offered to enqueue, and
                    // false is returned whether or not the target was among them.
                    if (ignoreStatics && descriptor.getType() == FieldType.STATIC_FIELD) {
                        ArrayList<Long> fields = ((ClassDump) objectMap.get(descriptor.getObjectId())).getData();
                        for (int index = 0; index < descriptor.getClassDesc().getStaticFields().size(); index++) {
                            if (descriptor.getClassDesc().getStaticFields().get(index).isReference()) {
                                if (enqueue(fields.get(index).intValue())) {
                                    return false;
                                }
                            }
                        }
                        return false;
                    }
                    return true;
                }

                public boolean visitReference(int objectId, int index, boolean weakField) throws IOException {
                    // A reference is followed when it does not come from a weak field, or whenever
                    // ignoreWeak is set.
                    if (ignoreWeak || !weakField) {
                        if (enqueue(objectId)) {
                            return false;
                        }
                    }
                    return true;
                }

                // Returns true only when referenceId is the target. An id of -1 is skipped, and
                // with ignoreStatics so are class objects found in the id map; any other new id is
                // marked seen and queued as a child of the current node.
                private boolean enqueue(int referenceId) {
                    if (referenceId != -1) {
                        if (referenceId == targetId) {
                            found[0] = true;
                            return true;
                        }
                        if (!ignoreStatics || objectMap.get(referenceId) == null) {
                            if (!seen.contains(referenceId)) {
                                seen.add(referenceId);
                                SearchNode next = new SearchNode(referenceId, node);
                                queue.add(next);
                            }
                        }
                    }
                    return false;
                }
            });

            if (found[0]) {
                // The target gets a plain SearchNode, so its last step is read as an outgoing
                // reference from the current node.
                return buildPathFromNode(heap, new SearchNode(targetId, node));
            }
            if (!forward) {
                // Referrers are read only when statics are not ignored or the current node is not
                // a class object.
                if (!ignoreStatics || objectMap.get(id) == null) {
                    IntIterator iterator = heap.getIndexReader(id, ignoreWeak);
                    while (iterator.hasNext()) {
                        int referrer = (int) iterator.next();

                        if (referrer == targetId) {
                            // A MarkedPathNode marks a step taken against the reference direction,
                            // so buildPathFromNode reads references from the target to the current
                            // node.
                            return buildPathFromNode(heap, new MarkedPathNode(targetId, node));
                        }
                        // The -2 marker and seen ids are skipped. An ordinary object referrer is
                        // always queued, but a class referrer only when one of its reference-typed
                        // static slots holds the current id.
                        if (referrer != -2L && !seen.contains(referrer)) {
                            boolean added = false;
                            ClassDump classInfo = (ClassDump) objectMap.get(referrer);
                            if (classInfo == null) {
                                added = true;
                            }
                            else {
                                ArrayList<Long> fields = classInfo.getData();
                                for (int fieldIndex = 0; !added && fieldIndex < classInfo.getClassDesc().getStaticFields().size(); fieldIndex++) {
                                    if (classInfo.getClassDesc().getStaticFields().get(fieldIndex).isReference()) {
                                        if (fields.get(fieldIndex).intValue() == id) {
                                            added = true;
                                        }
                                    }
                                }
                            }
                            if (added) {
                                seen.add(referrer);
                                queue.add(new MarkedPathNode(referrer, node));
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walks from pathRoot back to the search start and returns the steps in that order, target end
     * first. For S to A to T found forward, the first step pairs the reference from A to T with
     * object T, and the second pairs the one from S to A with object A.
     */
    private static List<PathStep> buildPathFromNode(HeapAnalysis heap, SearchNode pathRoot) throws IOException {
        List<PathStep> path = new ArrayList<>();
        SearchNode child = pathRoot;
        SearchNode parent = child.parent;

        HeapItem element = null;
        while (parent != null) {
            List<ExtendedProfilingEvent> refs = new ArrayList<>();

            if (child instanceof MarkedPathNode) {
                // traversing index
                heap.collectReferences(refs, child.id, parent.id);
                // The object is fetched again only when the item carried over from the previous
                // step does not have the id needed here.
                if (element == null || (int) element.getId() != parent.id) {
                    element = heap.getObject(parent.id, false);
                }
            }
            else {
                // traversing outgoing
                heap.collectReferences(refs, parent.id, child.id);
                if (element == null || (int) element.getId() != child.id) {
                    element = heap.getObject(child.id, false);
                }
            }

            // use the first reference found between the two objects
            ExtendedProfilingEvent event = refs.get(0);
            path.add(new PathStep(event, element));

            // The event's extra item is carried into the next step, where it is reused if its id
            // matches.
            element = event.getExtra();
            child = parent;
            parent = parent.parent;
        }

        return path;
    }

    private static class MarkedPathNode extends SearchNode
    {
        MarkedPathNode(int id, SearchNode parent) {
            super(id, parent);
        }
    }

    private static class SearchNode
        implements Comparable
    {
        private SearchNode parent;
        private int depth;
        private int id;

        SearchNode(int id, SearchNode parent) {
            this.id = id;
            this.parent = parent;
            if (parent != null) {
                depth = parent.depth + 1;
            }
        }

        public int compareDepth(SearchNode node) {
            return node.depth - depth;
        }

        public int compareTo(Object o) {
            return compareDepth((SearchNode) o);
        }
    }
}
