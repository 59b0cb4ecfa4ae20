package app.layout3;

import app.linked.Edge;
import app.linked.Node3;
import graph.transform.CopyFactory;

import java.util.Map;

/**
 * Copies the nodes and edges of a diagram graph together with copies of their realizers; into a
 * graph of another kind they are copied as plain nodes and edges.
 */
class CopyFactoryImpl implements CopyFactory {

    private app.linked.Graph target;

    public app.linked.Graph getGraph() {
        return target;
    }

    public void initialize(app.linked.Graph sourceGraph, app.linked.Graph targetGraph) {
        target = targetGraph;
    }

    public void finish(app.linked.Graph sourceGraph, app.linked.Graph targetGraph, Map copiedNodes, Map copiedEdges) {
        target = null;
    }

    public Node3 copyNode(app.linked.Graph target, Node3 fromNode) {
        if (target instanceof Graph && fromNode.getGraph() instanceof Graph) {
            NodeRealizer r = ((Graph) fromNode.getGraph()).getNodeRealizer(fromNode);
            return ((Graph) target).addNode(r.duplicate());
        }
        return fromNode.createCopy(target);
    }

    public Edge copyEdge(app.linked.Graph target, Node3 source, Node3 target2, Edge edge) {
        if (target instanceof Graph && edge.getGraph() instanceof Graph) {
            EdgeRealizer r = ((Graph) edge.getGraph()).getEdgeRealizer(edge);
            return ((Graph) target).createEdge(source, target2, r.createCopy());
        }
        return edge.cloneInto(target, source, target2);
    }
}
