/*
 * Adapts DisjointSets to graph nodes, with one set element for each node present at construction,
 * stored in an array indexed by node index. find returns the representative node itself.
 */
package app.metrics;

import app.graph.GraphObject;
import app.graph.Node2;
import app.graph.NodeCursor;

class DisjointNodeMap {
    DisjointSets forest;
    DisjointSets.SetNode[] sets;

    public DisjointNodeMap(GraphObject graph) {
        // Sized by nodeArraySize so every current node index fits; nodes added later have no
        // entry.
        sets = new DisjointSets.SetNode[graph.nodeArraySize()];
        forest = new DisjointSets();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
            sets[nc.node().index()] = forest.createNode(nc.node());
    }

    public void union(Node2 s, Node2 t) {
        forest.union(nodeOf(s), nodeOf(t));
    }

    public Node2 find(Node2 node) {
        return valueOf(forest.find(nodeOf(node)));
    }

    public boolean sameSet(Node2 s, Node2 t) {
        return find(s) == find(t);
    }

    private DisjointSets.SetNode nodeOf(Node2 node) {
        return sets[node.index()];
    }

    private Node2 valueOf(DisjointSets.SetNode node) {
        if (node == null) return null;
        return (Node2) forest.getValue(node);
    }
}
