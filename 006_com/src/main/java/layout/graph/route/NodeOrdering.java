/*
 * Walks the group tree with a Graph2 helper and, at each non-leaf vertex, isolates that group in
 * the graph to run a Connectivity query. forward and backward gather the edges returned by
 * Connectivity.forwardEdges or backwardEdges for each group into one result list, and also add
 * them to the vertex. isAcyclic reports false if any isolated group is not connected. Each static
 * entry creates a fresh instance and then calls run, which disposes the helper, so an instance
 * serves one query.
 */
package layout.graph.route;

import app.algo.Connectivity;
import app.layout.graph.group.tree.Ordering;
import app.layout.graph.group.tree.Traversal;
import app.layout.graph.group.tree.Vertex;
import app.layout.graph.group.tree.Visitor;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.Graph;

/**
 * Runs edge searches on each group of the group tree.
 */
public class NodeOrdering {

    private Graph graph;
    private Ordering ordering;
    private Graph2 helper;
    private EdgeList result;
    /**
     * mode selects which Connectivity query SpanVisitor runs, so it must be set before sweep.
     */
    private int mode;
    
    private static final int MODE_FORWARD = 0;
    private static final int MODE_BACKWARD = 1;

    public NodeOrdering(Graph graph, Ordering ordering) {
        this.graph = graph;
        this.ordering = ordering;
        helper = new Graph2(this.graph, this.ordering);
        result = new EdgeList();
    }

    public void run() {
        helper.dispose();
    }

    public EdgeList getResult() {
        return result;
    }

    public static EdgeList forward(Graph g, Ordering o) {
        NodeOrdering srt = new NodeOrdering(g, o);
        srt.runForward();
        srt.run();
        return srt.getResult();
    }

    public static EdgeList backward(Graph g, Ordering o) {
        NodeOrdering srt = new NodeOrdering(g, o);
        srt.runBackward();
        srt.run();
        return srt.getResult();
    }

    public static boolean isAcyclic(Graph g, Ordering o) {
        NodeOrdering srt = new NodeOrdering(g, o);
        boolean valid = srt.checkAcyclic();
        srt.run();
        return valid;
    }

    private void runBackward() {
        mode = MODE_BACKWARD;
        sweep();
    }

    private void runForward() {
        mode = MODE_FORWARD;
        sweep();
    }

    /**
     * The helper calls nest in a fixed order: begin and setup, then open and close around the
     * traversal, then end. checkAcyclic repeats this same order.
     */
    private void sweep() {
        result.clear();
        helper.begin();
        helper.setup();
        traverse();
        helper.end();
    }

    private void traverse() {
        helper.open();
        Traversal.traverse(new SpanVisitor(), helper);
        helper.close();
    }

    private boolean checkAcyclic() {
        helper.begin();
        helper.setup();
        helper.open();
        ConnectionVisitor v = new ConnectionVisitor();
        Traversal.traverse(v, helper);
        helper.close();
        helper.end();
        return v.ok;
    }

    private class ConnectionVisitor implements Visitor {

        Vector2 node;
        boolean ok;
        
        public ConnectionVisitor() {
            ok = true;
        }

        public void visit(Vertex subject) {
            node = (Vector2) subject;
            if (node.isLeaf()) {
                return;
            }
            // The group is isolated before the check and restored after it, so the next vertex
            // starts from the full graph.
            node.isolate(graph);
            if (!Connectivity.isConnected(graph)) {
                // ok only ever changes from true to false, so one unconnected group makes the
                // whole answer false even though the traversal still visits the rest.
                ok = false;
            }
            node.restore(graph);
        }

    }

    private class SpanVisitor implements Visitor {

        Vector2 node;
        EdgeList successors;

        public SpanVisitor() {
        }

        public void visit(Vertex subject) {
            node = (Vector2) subject;
            if (node.isLeaf()) {
                return;
            }
            node.isolate(graph);
            if (mode == MODE_FORWARD) {
                successors = Connectivity.forwardEdges(graph);
            } else if (mode == MODE_BACKWARD) {
                successors = Connectivity.backwardEdges(graph);
            } else {
                // Only the two mode constants are accepted; any other value stops the traversal
                // with an exception.
                throw new RuntimeException("Bad connection mode!");
            }
            EdgeCursor ec = successors.edges();
            while (ec.ok()) {
                result.add(ec.edge());
                // Each edge goes both into the shared result and onto the current vertex.
                node.addEdge(ec.edge());
                ec.next();
            }
            node.restore(graph);
        }

    }

}
