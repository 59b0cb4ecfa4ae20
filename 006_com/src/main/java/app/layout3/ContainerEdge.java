/*
 * An edge that holds an optional EdgeRealizer: it attaches the realizer on creation, gives clones
 * their own copy and releases the realizer on detach.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.Node3;

class ContainerEdge extends Edge {

    EdgeRealizer handler;

    protected ContainerEdge(Graph d, Node3 n1, Edge d2, Node3 n2, Edge d3, int s, int r, EdgeRealizer realizer) {
        super(d, n1, d2, n2, d3, s, r);
        if (realizer != null) {
            this.handler = realizer;
            handler.attachTo(this);
        }
    }

    public Graph getDiagram() {
        return (Graph) getGraph();
    }

    public Edge cloneInto(app.linked.Graph graph, Node3 n1, Node3 n2) {
        if ((graph instanceof Graph)) {
            // A clone in a layout3 Graph gets createCopy of the realizer instead of sharing it;
            // clones in any other graph type use the base clone.
            return new ContainerEdge((Graph) graph, n1, null, n2, null, 0, 0, handler.createCopy());
        }
        return super.cloneInto(graph, n1, n2);
    }

    protected void detach() {
        super.detach();
        if (handler != null) {handler.release(); }
    }
}
