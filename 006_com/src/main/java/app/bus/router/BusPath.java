/*
 * Follows a chain of edges from a start node that only moves toward larger x along one row, or
 * toward larger y along one column, and records its edges, both end nodes and the straight
 * distance between those two ends. BusRouter.findBusPaths starts one such path per uncovered node
 * and uses the path lengths as edge costs. A path without edges has null end nodes and a length of
 * negative infinity.
 */
package app.bus.router;

import app.geom.Point2;
import app.layout.LayoutGraph;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.Node3;

/**
 * Sequence of edges chained together
 */
class BusPath {
    private final Node3 firstNode;
    private final Node3 lastNode;
    private final double length;
    private final EdgeList edges;
    
    static BusPath findPath(LayoutGraph graph, Node3 node, boolean horizontal) {
        boolean abort = RouterFlags.aborted;
        EdgeList subEdges = new EdgeList();
        Node3 lastSubNode = node;
        
        // Each step moves to the far end of the next forward edge; since x (or y) strictly grows,
        // no node is visited twice. Example: a row (0,0)-(5,0)-(9,0) walked from (0,0) gives two
        // edges and length 9.
        for(Edge node2 = findNextEdge(graph, lastSubNode, horizontal); node2 != null; node2 = findNextEdge(graph, lastSubNode, horizontal)) {
            lastSubNode = node2.opposite(lastSubNode);
            subEdges.add(node2);
            if(abort) break;
        }
        
        // Callers skip the empty result by testing getEdges().isEmpty().
        if(subEdges.isEmpty())
            return new BusPath();
        else
            return new BusPath(subEdges, node, lastSubNode, graph.getLocation(node).distanceTo(graph.getLocation(lastSubNode)));
    }
    
    private static Edge findNextEdge(LayoutGraph graph, Node3 node, boolean horizontal) {
        boolean abort = RouterFlags.aborted;
        Point2 lp = graph.getLocation(node);
        EdgeCursor ec = node.edges();
        
        for(; ec.hasCurrent(); ec.advance()) {
            Point2 cp = graph.getLocation(ec.edge().opposite(node));
            // The && pairs bind before ||, so the test is one complete row case or one complete
            // column case chosen by horizontal; the first matching incident edge wins.
            if(horizontal && RouterUtils.nearlyEqual(lp.y(), cp.y()) && lp.x() < cp.x() || !horizontal && RouterUtils.nearlyEqual(lp.x(), cp.x()) && lp.y() < cp.y()) return ec.edge();
            if(abort) break;
        }
        return null;
    }
    
    private BusPath() {
        this.edges = new EdgeList();
        this.firstNode = null;
        this.lastNode = null;
        this.length = Double.NEGATIVE_INFINITY;
    }
    
    private BusPath(EdgeList edges, Node3 firstNode, Node3 lastNode, double length) {
        this.edges = edges;
        this.firstNode = firstNode;
        this.lastNode = lastNode;
        this.length = length;
    }
    
    EdgeList getEdges() {
        return this.edges;
    }
    
    Node3 getFirstNode() {
        return this.firstNode;
    }
    
    Node3 getLastNode() {
        return this.lastNode;
    }
    
    double getLength() {
        return this.length;
    }
    
    public String toString() {
        return "[first=" + this.firstNode + " last=" + this.lastNode + " length=" + this.length + "]"; 
    }
}
