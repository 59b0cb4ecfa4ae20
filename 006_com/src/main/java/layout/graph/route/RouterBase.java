package layout.graph.route;

import app.layout.graph.group.tree.Ordering;
import layout.hierarchic.Labelled;
import app.layout.hierarchic.LabelledCursor;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.TypedStore;
import graph.transform.DataFactory;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class of edge routers.
 */
public class RouterBase {

    protected Nodes graph;
    protected Graph nodeSet;
    protected Graph edgeSet;
    protected Ordering ordering;
    private EdgeMap edgeMapA;
    private EdgeMap edgeMapB;
    private Map nodeMap;
    private TypedStore reverseMap;

    /**
     * Creates a new edge router base.
     *
     * @param nodes graph to route
     */
    public RouterBase(Nodes nodes) {
        graph = nodes;
        nodeSet = graph.getGraph();
        ordering = graph.getOrdering();
        edgeSet = new Graph();
        edgeMapA = edgeSet.createEdgeMap();
        // edgeMapA is keyed by routing edges and edgeMapB by layout edges; release disposes
        // edgeMapB through the layout graph.
        edgeMapB = DataFactory.createEdgeMap();
        nodeMap = new HashMap();
        reverseMap = edgeSet.createNodeMap();
    }

    /**
     * Releases internal mapping resources.
     */
    public void release() {
        edgeSet.disposeEdgeMap(edgeMapA);
        nodeSet.disposeEdgeMap(edgeMapB);
        nodeMap.clear();
        edgeSet.disposeNodeMap(reverseMap);
        edgeSet.clear();
    }

    /**
     * Returns the layout edge linked to given routing edge.
     *
     * @param e routing edge
     * @return layout edge or null
     */
    public Edge mirrorOf(Edge e) {
        return (Edge) edgeMapA.get(e);
    }

    /**
     * Returns the routing edge linked to given layout edge.
     *
     * @param e layout edge
     * @return routing edge or null
     */
    public Edge reverseOf(Edge e) {
        return (Edge) edgeMapB.get(e);
    }

    /**
     * Converts layout node to corresponding routing node.
     *
     * @param data layout node
     * @return routing node
     */
    public Node3 stateOf(Labelled data) {
        // Returns null for a layout node that bindNode has not bound.
        Node3 node = (Node3) nodeMap.get(data);
        return node;
    }

    /**
     * Converts routing node to corresponding layout node.
     *
     * @param node routing node
     * @return layout node
     */
    public Labelled originOf(Node3 node) {
        return (Labelled) reverseMap.get(node);
    }

    /**
     * Both directions are stored so that mirrorOf and reverseOf lead back to each other for a
     * linked pair.
     */
    protected void linkEdges(Edge master, Edge mirror) {
        edgeMapA.set(mirror, master);
        edgeMapB.set(master, mirror);
    }

    protected void bindNode(Labelled data, Node3 node) {
        nodeMap.put(data, node);
        reverseMap.set(node, data);
    }

    /**
     * Rebuilds the routing graph from the layout graph.
     */
    public void initialize() {
        edgeSet.clear();
        nodeMap.clear();
        graph.refresh();
        LabelledCursor nc;
        
        nc = graph.nodes();
        while (nc.ok()) {
            Labelled data = nc.current();
            bindNode(data, edgeSet.createNode());
            nc.next();
        }
        // All nodes are bound in the first pass so that this pass can look up the far end of any
        // edge.
        nc = graph.nodes();
        while (nc.ok()) {
            Labelled data = nc.current();
            Node3 node = stateOf(data);
            EdgeCursor ec = data.edges();
            while (ec.ok()) {
                Edge e = ec.edge();
                Edge r = graph.reverse(e);
                Node3 s = stateOf(graph.ownerOf(r));
                // One routing edge per layout edge, from its owner's routing node to that of the
                // owner of its reverse edge.
                Edge es = edgeSet.createEdge(node, s);
                linkEdges(e, es);
                ec.next();
            }
            nc.next();
        }
    }

}
