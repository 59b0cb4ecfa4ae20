/*
 * Produces a node sequence for a graph. layout may first collect component-chain and bridge edges
 * from GraphPartitions, then runs buildTree, then removes the collected edges and returns the
 * order. buildTree repeatedly takes a lowest-degree node, links its neighbours with added edges,
 * and hides the node. On the graph that results it reads a path from GraphPaths.criticalPath and
 * turns it into a node list. compact then inserts the nodes that the list lacks next to a listed
 * neighbour. outerGraph, set by layout, is the state all steps share, and every node and edge map
 * created on it is disposed before buildTree returns.
 */
package app.graph.layout;

import graph.centrality.GraphPartitions;
import graph.centrality.GraphPaths;
import app.algo.NodeSequencer;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.ListCell;
import app.base.Node;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.GraphRemover;
import app.util.queue.NodeQueue;

class GraphLayouter implements NodeSequencer {

    /**
     * This is the graph being sequenced: layout sets it, and buildTree and compact read it, so
     * layout must run before either.
     */
    Graph outerGraph;

    /**
     * Through the setters, reversible being true implies changed is true: setReversible(true) sets
     * changed, and setChanged(false) clears reversible.
     */
    boolean reversible = false;

    boolean changed = false;

    public GraphLayouter() {
    }

    public NodeCursor layout(Graph g) {
        this.outerGraph = g;
        EdgeList forwardEdges = new EdgeList();
        // isReversible and isInverted both read the reversible flag, so either both the component
        // chain and the bridge edges are collected or neither is.
        if (!isReversible())
            forwardEdges = GraphPartitions.componentChain(g);
        if (!isInverted())
            forwardEdges.splice(GraphPartitions.findBridgeEdges(g));
        // buildTree runs while the collected edges are still in the graph, so its degrees and its
        // path search include them.
        ElementList result = buildTree();
        // the collected edges are taken out of the graph once the order is known
        while (!forwardEdges.isEmpty())
            g.removeEdge(forwardEdges.popFirst());
        return result.nodes();
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
        if (!this.changed)
            reversible = false;
    }

    public boolean isReversible() {
        return reversible;
    }

    public void setReversible(boolean reversible) {
        this.reversible = reversible;
        if (this.reversible)
            changed = true;
    }

    public boolean isInverted() {
        return reversible;
    }

    ElementList buildTree() {
        // With fewer than three nodes, the nodes are returned in the order the graph lists them,
        // with no further work.
        if (outerGraph.nodeCount() < 3)
            return new ElementList(outerGraph.nodes());
        // store tags each neighbour of the current node with the round number k, visited marks
        // neighbours already joined by an edge, and tree marks the edges this method creates.
        TypedStore store = outerGraph.createNodeMap();
        TypedStore visited = outerGraph.createNodeMap();
        EdgeMap tree = outerGraph.createEdgeMap();
        // The queue is prioritised by NodeDegreeFunction, with a range from 0 to maxDegree, and
        // removeMin below takes a node of lowest priority each round.
        NodeQueue queue = new NodeQueue(outerGraph, new NodeDegreeFunction(), 0, maxDegree(outerGraph));
        int components = outerGraph.nodeCount();
        EdgeList treesEdges = new EdgeList();
        EdgeList currentEdges = new EdgeList();
        GraphRemover remover = new GraphRemover(outerGraph);
        // Runs nodeCount - 3 rounds, for k from nodeCount down to 4; a graph of 10 nodes, for
        // example, gets 7 rounds.
        for (int k = components; k > 3; k--) {
            Node g1 = queue.removeMin();
            // Because k differs each round, tags left by earlier rounds never equal k, so store
            // needs no clearing between rounds.
            Integer tag = new Integer(k);
            NodeCursor iv;
            for (iv = g1.neighbors(); iv.ok(); iv.next()) {
                store.setObject(iv.node(), tag);
                visited.setBoolean(iv.node(), false);
            }
            // collect the edges running between neighbours of the removed node
            for (iv = g1.neighbors(); iv.ok(); iv.next()) {
                EdgeCursor edgeCursor = iv.node().outEdges();
                for (; edgeCursor.ok(); edgeCursor.next()) {
                    Edge edge = edgeCursor.edge();
                    if (store.getInt(edge.target()) == k) {
                        currentEdges.add(edge);
                        visited.setBoolean(edge.source(), true);
                        visited.setBoolean(edge.target(), true);
                    }
                }
            }

            // The target is at least degree - 1 edges among the neighbours, which is the edge
            // count of a tree over them. Example: with degree 4 and only a-b present, c and d stay
            // unvisited and pairing adds c-d, giving 2 edges. The lowest-degree neighbour is then
            // linked to others until 3 edges exist.
            if (currentEdges.size() < g1.degree() - 1) {
                // join untouched neighbours pairwise
                Node node = null;
                for (iv = g1.neighbors(); iv.ok(); iv.next()) {
                    Node m = iv.node();
                    if (store.getInt(m) == k && !visited.getBoolean(m)) {
                        if (node == null) {
                            node = m;
                        } else {
                            Edge edge = outerGraph.createEdge(node, m);
                            tree.setBoolean(edge, true);
                            currentEdges.add(edge);
                            node = null;
                        }
                    }
                }

                // A leftover unpaired neighbour is linked to the first other neighbour it has no
                // edge to.
                if (node != null) {
                    for (iv = g1.neighbors(); iv.ok(); iv.next()) {
                        Node m = iv.node();
                        if (m != node && m.edgeTo(node) == null) {
                            Edge edge = outerGraph.createEdge(node, m);
                            tree.setBoolean(edge, true);
                            currentEdges.add(edge);
                            break;
                        }
                    }
                }

                if (currentEdges.size() < g1.degree() - 1) {
                    // connect the neighbour of lowest degree to the remaining ones
                    int minDegree = Integer.MAX_VALUE;
                    Node m = null;
                    for (iv = g1.neighbors(); iv.ok(); iv.next()) {
                        Node candidate = iv.node();
                        if (candidate.degree() < minDegree) {
                            m = candidate;
                            minDegree = candidate.degree();
                        }
                    }

                    for (iv = g1.neighbors(); iv.ok(); iv.next()) {
                        Node other = iv.node();
                        if (m.edgeTo(other) == null && m != other) {
                            Edge edge = outerGraph.createEdge(m, other);
                            tree.setBoolean(edge, true);
                            currentEdges.add(edge);
                            if (currentEdges.size() >= g1.degree() - 1)
                                break;
                        }
                    }
                }
            }

            // These calls mirror the degree changes: each neighbour loses its edge to g1, and each
            // endpoint of an edge created this round gains one.
            for (iv = g1.neighbors(); iv.ok(); iv.next())
                queue.decreasePriority(iv.node());

            for (EdgeCursor core = currentEdges.edges(); core.ok(); core.next()) {
                Edge edge = core.edge();
                if (tree.getBoolean(edge)) {
                    queue.increasePriority(edge.source());
                    queue.increasePriority(edge.target());
                }
            }
            treesEdges.splice(currentEdges);
            // Hiding g1 keeps it out of later rounds while letting unhideAll restore it after the
            // loop.
            remover.hide(g1);
        }

        remover.unhideAll();
        queue.dispose();
        // Edges created here are removed for good, while original edges found among neighbours are
        // only hidden, so the path search sees none of them.
        for (EdgeCursor iv = treesEdges.edges(); iv.ok(); iv.next()) {
            Edge edge = iv.edge();
            if (edge.getGraph() != null) {
                if (tree.getBoolean(edge))
                    outerGraph.removeEdge(edge);
                else
                    outerGraph.hideEdge(edge);
            }
        }
        // Reading elements 0 and 1 requires the path to hold at least two edges.
        EdgeList list = GraphPaths.criticalPath(outerGraph);
        ElementList result = new ElementList();
        Edge tmp = (Edge) list.elementAt(0);
        Edge fe = (Edge) list.elementAt(1);
        // start at the end of the first edge that the second edge does not touch
        Node node;
        if (tmp.source() != fe.source() && tmp.source() != fe.target())
            node = tmp.source();
        else
            node = tmp.target();
        result.add(node);
        // Example: if the first edge is u-v and the second is v-w, the start is u, and this walk
        // then adds v, w and so on.
        for (EdgeCursor iv = list.edges(); iv.ok(); iv.next()) {
            node = iv.edge().opposite(node);
            result.add(node);
        }
        // Original edges hidden above are put back now that the path is known; getGraph() being
        // null marks them, and the tree check skips the removed created edges.
        for (EdgeCursor iv = treesEdges.edges(); iv.ok(); iv.next()) {
            Edge e = iv.edge();
            if (!tree.getBoolean(e) && e.getGraph() == null)
                outerGraph.reinsertEdge(e);
        }
        outerGraph.disposeNodeMap(visited);
        outerGraph.disposeEdgeMap(tree);
        outerGraph.disposeNodeMap(store);
        // The path may leave nodes out, and compact inserts them.
        compact(result);
        return result;
    }

    /**
     * Extends the list with the nodes of outerGraph it lacks, each placed next to an already
     * listed neighbour. It does nothing when the list is already as long as the graph.
     */
    void compact(ElementList elements) {
        if (elements.size() < outerGraph.nodeCount()) {
            // Maps each listed node to its list cell, so a neighbour's position is found without
            // searching; a null entry means the node is not yet listed.
            TypedStore store = outerGraph.createNodeMap();
            for (ListCell c = elements.firstCell(); c != null; c = c.next())
                store.setObject((Node) c.getValue(), c);

            // The priority is the number of listed neighbours, from NeighbourCounter.getInt, and
            // the second counter's getBool is true only for unlisted nodes. removeMax therefore
            // takes the node with the most listed neighbours first.
            NodeQueue tmp = new NodeQueue(outerGraph, new NeighbourCounter(store), 0, elements.size(),
                    new NeighbourCounter(store));
            while (!tmp.isEmpty()) {
                Node n = tmp.removeMax();
                // place the node beside the first neighbour that is already in the list
                NodeCursor inc = n.neighbors();
                // If none of n's neighbours is listed, n is not inserted and its store entry stays
                // null.
                while (inc.ok()) {
                    Node m = inc.node();
                    if (store.getObject(m) != null) {
                        ListCell cell = (ListCell) store.getObject(m);
                        Node nextNode = (Node) elements.cyclicNext(cell).getValue();
                        ListCell placed;
                        // If n is adjacent to the cell that cyclically follows m, inserting after
                        // m puts n between two of its neighbours; otherwise n goes before m.
                        if (n.edgeTo(nextNode) != null)
                            placed = elements.insertAfter(n, cell);
                        else
                            placed = elements.insertBefore(n, cell);
                        store.setObject(n, placed);
                        break;
                    }
                    inc.next();
                }
                // Each unlisted neighbour now has one more listed neighbour, so its priority
                // rises.
                for (inc = n.neighbors(); inc.ok(); inc.next()) {
                    Node m = inc.node();
                    if (store.getObject(m) == null)
                        tmp.increasePriority(m);
                }
            }

            outerGraph.disposeNodeMap(store);
            tmp.dispose();
        }
    }

    /**
     * Returns 0 for a graph without nodes; buildTree uses the result as the queue's upper bound.
     */
    int maxDegree(Graph g) {
        int max = 0;
        for (NodeCursor c = g.nodes(); c.ok(); c.next())
            max = Math.max(max, c.node().degree());
        return max;
    }
}
