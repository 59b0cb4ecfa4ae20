/*
 * Finds one reference path between two objects for a PathRequest. It tries a forward search, then
 * a backward search with the ends swapped, then an undirected search; each runs only if requested
 * and nothing was found before it. Each search polls PathNodes from a queue that yields the
 * deepest node first and expands outgoing references through PathVisitor. The undirected search
 * also expands referrers from readIds. All neighbours share one visited set and a found flag, and
 * rebuildPath turns the final parent chain into PathSteps.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.comm.c.request.PathRequest;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.response.ModelUpdate;
import com.zendeno.core.model.ClassDump;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.PathStep;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.collections.api.sets.LongSet;
import com.zendeno.core.primitives.LongSetFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Computes shortest paths.
 */
public class PathSearch {

    public static ModelUpdate findPath(HeapAnalysis analysis,
                                       PathRequest request) throws IOException {
        try {
            List nodes = null;
            analysis.notifyProgressLong(ProgressState.SEARCHING_FIRST_TO_SECOND, 0);
            if (request.isForward()) {
                analysis.notifyProgressLong(ProgressState.SEARCHING_FIRST_TO_SECOND, -1);
                nodes = bfs(analysis, (int)
                        request.getFromId(),
                        (int) request.getToId(),
                        true,
                        request.isIncludeWeak(),
                        request.isSkipClasses());
            }
            // nodes is null here when the forward search was skipped or reached nothing; a found
            // path stops any further search.
            if (request.isBackward() && nodes == null) {
                analysis.notifyProgressLong(ProgressState.SEARCHING_SECOND_TO_FIRST, -1);
                // Swapping the ids searches from the second object to the first along outgoing
                // references.
                nodes = bfs(analysis, (int)
                        request.getToId(),
                        (int) request.getFromId(),
                        true, request.isIncludeWeak(),
                        request.isSkipClasses());
            }
            if (request.isUndirected() && nodes == null) {
                analysis.notifyProgressLong(ProgressState.SEARCHING_UNDIRECTED, -1);
                nodes = bfs(analysis,
                        (int) request.getFromId(),
                        (int) request.getToId(),
                        false,
                        request.isIncludeWeak(),
                        request.isSkipClasses());
            }

            // nodes stays null when no search found a path.
            return new ModelUpdate(nodes);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return new ModelUpdate(true);
        }
    }

    /**
     * Performs a breadth first search from the start node to the target node.
     *
     * @param from        start node
     * @param to          target node
     * @param directed    true to follow only the references visited from each node
     * @param includeWeak whether weak references are followed
     * @param skipClasses whether classes are not searched through
     * @return the path steps, or null if the target could not be reached
     */

    private static List bfs(HeapAnalysis analysis, int from,
                            int to,
                            boolean directed,
                            boolean includeWeak,
                            boolean skipClasses) throws IOException {
        // PathNode.compareTo makes this queue yield the deepest pending node first.
        PriorityQueue priorityQueue = new PriorityQueue();
        // Filled both by PathVisitor and by the referrer loop below; the start node itself is
        // never added.
        LongSet visited = LongSetFactory.createSetImpl(4);
        final ClassLookup classMap = analysis.getByObjectIdIndex();
        priorityQueue.add(new PathNode(from, null));

        // One-element array so PathVisitor can report reaching the target back to this loop; it is
        // cleared before each node.
        final boolean[] found = new boolean[1];
        while (!priorityQueue.isEmpty()) {
            PathNode current = (PathNode) priorityQueue.remove();
            analysis.checkInterrupt();
            final int currentId = current.nodeId;
            found[0] = false;
            // The visitor queues each new node it is given as a child of current and sets found[0]
            // when it sees the target.
            analysis.addItemsFor(currentId,
                    new PathVisitor(skipClasses, classMap, includeWeak, to, found, visited, current,
                            priorityQueue));

            if (found[0]) {
                // The target becomes a plain PathNode under current, so rebuildPath reads the
                // reference from current to it.
                return rebuildPath(analysis,
                        new PathNode(to, current));
            }
            // Directed searches follow outgoing references only.
            if (directed)
                continue;
            // With skipClasses, a class node is not expanded through its referrers.
            if (skipClasses) {
                if (classMap.get(currentId) != null) {
                    continue;
                }
            }
            LongIterator referrers = analysis.readIds(currentId, includeWeak, false);
            while (referrers.hasNext()) {
                int referrerId = (int) referrers.next();
                // A referrer equal to the target ends the search. It becomes a ForwardPathNode,
                // whose step rebuildPath reads from the target to current.
                if (referrerId == to) {
                    return rebuildPath(analysis, new ForwardPathNode(to, current));
                }
                // -2 is the root marker, not an object id.
                if (referrerId != -2 && !visited.contains(referrerId)) {
                    boolean accepted = false;
                    ClassDump refClass = (ClassDump) classMap.get(referrerId);
                    if (refClass == null) {
                        accepted = true;
                    } else {
                        // a class only counts if one of its static references points to the current node
                        ArrayList references = refClass.getReferences();
                        ArrayList staticFields =
                                refClass.getClassInfo().getStaticFields();
                        // Without static field descriptors, every reference of the class is
                        // compared. Otherwise only the references at indexes of object-typed
                        // static fields are compared, so references and staticFields must line up
                        // by index.
                        if (staticFields == null) {
                            for (int i = 0; !accepted && i < references.size(); i++) {
                                if ((int) ((Long) references.get(i)).longValue() == currentId)
                                    accepted = true;
                            }
                        } else {
                            for (int i = 0; !accepted && i < staticFields.size(); i++) {
                                if (((HeapFieldDescriptor) staticFields.get(i)).isObjectType()) {
                                    if ((int) ((Long) references.get(i)).longValue() == currentId)
                                        accepted = true;
                                }
                            }
                        }
                    }
                    if (accepted) {
                        // A referrer is marked visited only when accepted, so a class rejected
                        // here can still be reached later through another node.
                        visited.add(referrerId);
                        priorityQueue.add(new ForwardPathNode(referrerId, current));
                    }
                }

            }

        }
        // The queue ran empty without reaching the target.
        return null;

    }

    /**
     * Walks from the target back to the start and emits one PathStep per link, target end first.
     * For a ForwardPathNode the node refers to its parent; otherwise the parent refers to the
     * node. Either way the first reference found is used, and the step's context is the referenced
     * object. The context taken from the previous step's reference is reused when it already has
     * the needed id, which avoids a reload.
     */
    private static List rebuildPath(HeapAnalysis analysis, PathNode pathNode)
            throws IOException {
        List steps = new ArrayList();
        PathNode node = pathNode;
        PathNode parent = node.parent;
        HeapItemDump context = null;
        while (parent != null) {
            List references = new ArrayList();
            if (node instanceof ForwardPathNode) {
                analysis.collectReferences(references, node.nodeId, parent.nodeId);
                if (context == null || !((int) context.getId() == parent.nodeId)) {
                    context = analysis.loadItemAt(parent.nodeId,false);
                }
            } else {
                analysis.collectReferences(references, parent.nodeId, node.nodeId);
                if (context == null || !((int) context.getId() == node.nodeId)) {
                    context = analysis.loadItemAt(node.nodeId,false);
                }
            }
            ReferenceEntry reference = (ReferenceEntry) references.get(0);
            PathStep step = new PathStep(reference, context);
            steps.add(step);
            context = reference.getContext();
            node = parent;
            parent = parent.parent;
        }
        return steps;

    }

}
