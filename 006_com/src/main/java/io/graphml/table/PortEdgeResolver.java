package io.graphml.table;

import app.export.graphml.PortRef;
import app.export.graphml.write.PortResolver;
import app.export.graphml.write.WriteHelper;
import app.layout3.DiagramNode;
import app.layout3.EdgeRealizer;
import app.layout3.GroupNode;
import app.layout3.NodePort;
import app.layout3.ViewGraph;
import app.layout3.hierarchy.GraphEditorHelper;
import app.linked.Edge;
import app.linked.Graph;
import app.linked.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Resolves the ports of edges and the connectors of nodes for writing.
 */
public class PortEdgeResolver implements PortResolver {

    /**
     * Returns an empty collection when the graph is not a ViewGraph.
     */
    public Collection getInterEdges(Node node, WriteHelper helper) {
        ArrayList results = new ArrayList();
        Graph graph = helper.getGraph();
        if (graph instanceof ViewGraph) {
            DiagramNode realizer = ((ViewGraph) graph).getNodeRealizer(node);

            collectEdges(realizer, results);
        }
        return results;
    }

    /**
     * Collects the connectors of the given realizer or, for a group,
     * recursively those of its children.
     * @param realizer The node realizer.
     * @param results The storage for the collected connectors.
     */
    private void collectEdges(DiagramNode realizer, Collection results) {
        // Group realizers contribute no connectors of their own; only the leaves reached by
        // recursion are collected.
        if (realizer instanceof GroupNode) {
            GroupNode gr = (GroupNode) realizer;
            for (int i = 0, n = gr.getChildCount(); i < n; i++) {
                collectEdges(gr.getChild(i), results);
            }
            return;
        }
        if (realizer.getConnectorCount() > 0) {
            for (int i = 0, n = realizer.getConnectorCount(); i < n; i++) {
                results.add(realizer.getConnector(i));
            }
        }
    }

    public PortRef getSourcePort(Edge edge, WriteHelper helper) {
        return findPort(edge, helper, true);
    }

    public PortRef getTargetPort(Edge edge, WriteHelper helper) {
        return findPort(edge, helper, false);
    }

    /**
     * Internal lookup method.
     * @param edge The edge model.
     * @param helper The helper instance.
     * @param source Flag for source or target.
     * @return The PortRef instance for the given or <code>null</code>.
     */
    private PortRef findPort(Edge edge, WriteHelper helper, boolean source) {
        Graph graph = helper.getGraph();
        if (graph instanceof ViewGraph) {
            EdgeRealizer realizer = ((ViewGraph) graph).getEdgeRealizer(edge);

            GraphEditorHelper hlp = ((ViewGraph) graph).getEditorHelper();
            // Inter-edges may be drawn between nodes other than their model endpoints, so the port
            // depends on which node the edge really attaches to.
            if (hlp != null && hlp.isInterEdge(edge)) {
                /*
                 * handle inter-edges: if the node matches the endpoint of the
                 * edge, the realizer port is used; otherwise the port stored in
                 * the inter-edge data, if any.
                 */
                Node source2 = hlp.getSourceNode(edge);
                // When the model endpoint equals the inter-edge's actual node, the realizer's own
                // port applies.
                if (source && source2 == edge.getSource()) {
                    return NodePort.getSourcePort(realizer);
                }
                Node target2 = hlp.getTargetNode(edge);
                if (!source && target2 == edge.getTarget()) {
                    return NodePort.getTargetPort(realizer);
                }

                Map nodedata = (Map) hlp.getInterEdgeData(edge).get(
                        source
                            ? "HierarchyManager.InterEdgeData.SOURCE_PORT"
                            : "HierarchyManager.InterEdgeData.TARGET_PORT");

                if (nodedata != null) {
                    // The stored map is keyed by the actual endpoint node; null results mean no
                    // port for that end.
                    return (NodePort) nodedata.get(source ? source2 : target2);
                }
            } else {
                return source ? NodePort.getSourcePort(realizer)
                        : NodePort.getTargetPort(realizer);
            }
        }
        // Null is also returned for graphs that are not ViewGraphs and for inter-edges without
        // stored port data.
        return null;
    }

}
