/*
 * Keeps a set of node paths over a graph and a frontier heap of out-edges, keyed by the negated
 * edge values that LayoutNode's engine writes into startNodes. addPath labels every node with its
 * path index. splitPath divides a path by a split map, and insertPath stores each part back and
 * then refreshes or drops its edges. nextEdge takes edges from the frontier; when
 * LayoutNode.hasLimit holds, it parks edges at low-degree nodes, or beside a taken edge at a
 * degree-two node, at MAX_DISTANCE. release must come last.
 */
package graph.centrality;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.DataFactory;
import graph.transform.util.IndexedHeap;
import java.util.ArrayList;

class BaseSearch {

    private final LayoutNode context;   // owning LayoutNode

    Graph graph;
    EdgeMap startNodes;   // edge values of the prepared paths
    private final EdgeMap endNodes;   // value map backing the frontier heap
    private final IndexedHeap frontier;   // pending edges
    TypedStore labels;   // path index of each node
    /**
     * Next free path index; addPath and splitPath each append one entry to paths and increment it,
     * so it stays equal to paths.size().
     */
    int pathCount;
    /**
     * Indexed by path index, so labels.getInt(node) selects the path holding that node.
     */
    ArrayList paths;

    private static final double MAX_DISTANCE = Double.MAX_VALUE;

    BaseSearch(LayoutNode context, Graph graph) {
        this.context = context;
        this.graph = graph;
        this.startNodes = graph.createEdgeMap();
        this.endNodes = graph.createEdgeMap();
        // One slot per edge, with endNodes passed for both map arguments.
        this.frontier = new IndexedHeap(
            graph.edgeCount(), endNodes, endNodes);
        // Every node starts with label 0, so a node not yet on any path reads as belonging to path
        // 0.
        labels = DataFactory.create(new int[graph.nodeCount()]);
        pathCount = 0;
        paths = new ArrayList();
    }

    void release() {
        frontier.clear();
        graph.disposeMap(startNodes);
        graph.disposeMap(endNodes);
        // With graph nulled, no other method that touches graph may be called afterwards.
        graph = null;
    }

    void addPath(ElementList path) {
        for (final NodeCursor c = path.cursor(); c.hasCurrent(); c.advance()) {
            labels.setInt(c.current(), pathCount);
        }
        paths.add(path);

        // For example, with threshold 3 a four-node path gets distances and frontier entries, but
        // a three-node path does not; with threshold 0 a path needs at least two nodes.
        if (path.size() > Math.max(LayoutNode.threshold(context), 1)) {
            LayoutNode.engine(context).prepare(graph, path, startNodes);   // compute edge distances for path initially
            for (final NodeCursor c = path.cursor(); c.hasCurrent(); c.advance()) {
                for (Edge e = c.current().firstEdge(); e != null; 
                        e = e.nextOutEdge()) {
                    // Keys are negated values, so the heap orders keys in reverse of the value
                    // order: value 7 becomes key -7, which is below the key -2 of value 2.
                    frontier.update(e, -startNodes.getDouble(e));
                }
            }
        }

        // Incremented only after labelling, so this path's nodes carry the old count as their
        // index.
        ++pathCount;
    }

    ElementList[] splitPath(ElementList path, TypedStore splitMap) {
        ElementList[] result = new ElementList[] {
            new ElementList(), new ElementList() };
        // The first node's label decides the index kept by part one, whichever part that node
        // itself lands in.
        int part1Index = labels.getInt(path.first());   // retain old path index
        int part2Index = pathCount;   // path index for part2
        for (final NodeCursor c = path.cursor(); c.hasCurrent(); c.advance()) {
            // Positive split values form part two and others stay in part one; within each part,
            // nodes keep their original path order.
            if (splitMap.getInt(c.current()) > 0) {
                result[1].addLastNode(c.current());
                labels.setInt(c.current(), part2Index);
            } else {
                result[0].addLastNode(c.current());
                labels.setInt(c.current(), part1Index);
            }
        }
        // The empty list reserves the slot at part2Index so that insertPath can fill it with
        // paths.set.
        paths.add(new ElementList());
        ++pathCount;
        for (int i = 0; i < result.length; ++i) {
            // Each part is found by its first node's fresh label, so part one lands in the old
            // slot and part two in the new one.
            insertPath(result[i]);
        }
        return result;
    }

    void insertPath(ElementList path) {
        paths.set(labels.getInt(path.first()), path);

        if (path.size() > Math.max(LayoutNode.threshold(context), 1)) {
            updatePathDistances(path);
            return;
        } 

        // drop the path's edges from the frontier
        removeEdges(path);
    }

    void updatePathDistances(ElementList path) {
        LayoutNode.engine(context).prepare(graph, path, startNodes);
        for (final NodeCursor c = path.cursor(); c.hasCurrent(); c.advance()) {
            for (Edge e = c.current().firstEdge(); e != null; 
                    e = e.nextOutEdge()) {
                updateEdgeDistance(e);
            }
        }
    }

    void updateEdgeDistance(Edge e) {
        // With a limit on, an edge touching a node of degree 0 or 1 is parked at MAX_DISTANCE
        // instead of getting its negated value.
        if (LayoutNode.hasLimit(context) && hasLowDegree(e)) {
            frontier.set(e, MAX_DISTANCE);
        } else {
            frontier.set(e, -startNodes.getDouble(e));   
        }
    }

    Edge nextEdge() {
        Edge e = (Edge) frontier.poll();
        // Low-degree edges are skipped only while another key below 1 is waiting; once none is
        // left, a low-degree edge is returned like any other.
        while (LayoutNode.hasLimit(context) && hasLowDegree(e) && hasCheapFrontier()) {
            frontier.update(e, MAX_DISTANCE);   // move the edge to the end and take the next one
            e = (Edge) frontier.poll();
        }
        blockAlternatives(e);
        return e;
    }

    void blockAlternatives(Edge e) {
        if (!LayoutNode.hasLimit(context)) {
            return;
        }
        // The target is examined only when the source has degree two; any other source degree
        // returns before the target is looked at.
        if (e.source().degree() != 2) {
            return;
        }
        for (EdgeCursor c = e.source().edges(); c.hasCurrent(); c.advance()) {
            if (!c.current().equals(e)) {
                frontier.set(c.current(), MAX_DISTANCE);
            }
        }
        if (e.target().degree() != 2) {
            return;
        }
        for (EdgeCursor c = e.target().edges(); c.hasCurrent(); c.advance()) {
            if (!c.current().equals(e)) {
                frontier.set(c.current(), MAX_DISTANCE);
            }
        }
    }

    boolean hasCheapFrontier() {
        // A key below 1 means an edge value above -1: value 0.5, keyed -0.5, counts as cheap,
        // while a MAX_DISTANCE entry does not.
        return !frontier.isEmpty() && frontier.peekValue() < 1;   // some other cheap edges remain
    }

    boolean hasLowDegree(Edge e) {
        return e.source().degree() < 2 || e.target().degree() < 2;
    }

    ElementList getPath(Node3 node) {
        return (ElementList) paths.get(labels.getInt(node));
    }

    int getPathCount() {
        return pathCount;
    }

    TypedStore getLabels() {
        return labels;
    }

    IndexedHeap getFrontier() {
        return frontier;
    }

    void removeEdges(ElementList path) {
        for (final NodeCursor c = path.cursor(); c.hasCurrent(); c.advance()) {
            // These are the same out-edges that addPath and updatePathDistances put in the
            // frontier.
            for (Edge e = c.current().firstEdge(); e != null; 
                    e = e.nextOutEdge()) {
                frontier.remove(e);
            }
        }
    }
}
