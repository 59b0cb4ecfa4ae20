/*
 * Copies graphs, nodes and edges so that copies made from a Graph get duplicated node realizers
 * and edge realizers. Anything else falls back to plain node and edge creation, or to a shared
 * DefaultCopyFactory. The GraphFactory methods and the CopyFactory methods follow the same rule.
 * The two protected hooks decide how realizers are duplicated, so subclasses can change that step
 * alone. getGraph returns a new empty Graph on each call, and initialize and finish do nothing.
 */
package app.layout3;

import app.layout.DefaultCopyFactory;
import app.linked.Edge;
import app.linked.GraphFactory;
import app.linked.Node3;
import graph.transform.CopyFactory;

import java.util.Map;

public class GraphCloner implements GraphFactory, CopyFactory {
	/**
	 * One shared instance handles nodes and edges whose source graph is not a Graph.
	 */
	private static final CopyFactory DEFAULT_FACTORY = new DefaultCopyFactory();

	public app.linked.Graph copyGraph(Object original) {
		// A non-Graph original, null included, yields a new empty Graph instead of a copy.
		return original instanceof Graph ? new Graph((Graph) original) : new Graph();
	}
	
	public Node3 copyNodeInto(app.linked.Graph graph, Object originalNode) {
        if (originalNode instanceof Node3) {
            Node3 source = (Node3) originalNode;
            if (source.getGraph() instanceof Graph) {
                Graph originalGraph = (Graph) source.getGraph();
                // The target is cast to Graph, so a different target graph type throws
                // ClassCastException on this path.
                return ((Graph) graph).addNode(copyRealizer(originalGraph.getRealizer(source)));
            }
        }
        return graph.createNode();
    }

    public Edge copyEdgeInto(app.linked.Graph graph, Node3 sourceNode, Node3 targetNode, Object originalEdge) {
        if (originalEdge instanceof Edge) {
            Edge e = (Edge) originalEdge;
            if (e.getGraph() instanceof Graph) {
                Graph originalGraph = (Graph) e.getGraph();
                return ((Graph) graph).createEdge(sourceNode, targetNode, copyData(originalGraph.getEdgeRealizer(e)));
            }
        }
        // Without realizer data the edge is created bare between the already copied end nodes.
        return graph.createEdge(sourceNode, targetNode);
    }

	protected EdgeRealizer copyData(EdgeRealizer source) {
		return source.createCopy();
	}

	/**
	 * The choice depends on the source node's graph, not on the builder.
	 */
	public Node3 copyNode(app.linked.Graph builder, Node3 source) {
		 app.linked.Graph originalGraph = source.getGraph();
		if (originalGraph instanceof Graph) {
			return ((Graph) builder).addNode(copyRealizer(((Graph) originalGraph).getRealizer(source)));
		} else {
			return DEFAULT_FACTORY.copyNode(builder, source);
		}
	}

	protected DiagramNode copyRealizer(DiagramNode source) {
		return source.duplicate();
	}

	public Edge copyEdge(app.linked.Graph builder, Node3 sourceNode, Node3 targetNode,
			Edge source) {
		 app.linked.Graph originalGraph = source.getGraph();
		if (originalGraph instanceof Graph) {
			return ((Graph) builder).createEdge(sourceNode, targetNode, copyData(((Graph) originalGraph).getEdgeRealizer(source)));
		} else {
			return DEFAULT_FACTORY.copyEdge(builder, sourceNode, targetNode, source);
		}
	}

	public app.linked.Graph getGraph() {
		return new Graph();
	}

	public void initialize(app.linked.Graph builder, app.linked.Graph source) {
	}

	public void finish(app.linked.Graph builder, app.linked.Graph source, Map map,
			Map map2) {
	}
}
