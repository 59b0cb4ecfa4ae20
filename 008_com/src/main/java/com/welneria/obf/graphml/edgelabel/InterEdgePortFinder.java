package com.welneria.obf.graphml.edgelabel;

import com.welneria.obf.graphlib.base.Edge;
import com.welneria.obf.graphlib.base.Graph;
import com.welneria.obf.graphlib.base.Node2;
import com.welneria.obf.diagram.AbstractEdge;
import com.welneria.obf.diagram.GraphView;
import com.welneria.obf.diagram.GroupShape;
import com.welneria.obf.diagram.NodePort;
import com.welneria.obf.diagram.NodeRealizer;
import com.welneria.obf.B.I.layout.EdgeReconnector;
import com.welneria.obf.graphlib.io.graphml.Port;
import com.welneria.obf.graphlib.io.graphml.output.PortLookup;
import com.welneria.obf.graphlib.io.graphml.output.WriteContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * A PortLookup that is used during serializing and can handle inter edges.
 */
public class InterEdgePortFinder implements PortLookup {
    
    /**
     * Ports are collected only when the written graph is a GraphView; for any other graph the
     * returned list is empty, never null.
     */
    public Collection collectPorts(final Node2 node, final WriteContext context) {
	//all ports found are added to this list
	final ArrayList ports = new ArrayList();
	
	final Graph graph = context.getGraph();
	if (graph instanceof GraphView) {
	    addPorts(((GraphView) graph).getRealizer(node), ports);
	}
	
	return ports;
    }

    /*
     * Adds the ports of the realizer to the given collection.
     * For a group shape only the ports of its children are added.
     */
    private void addPorts(NodeRealizer realizer, final Collection ports) {
	// A group shape contributes no handles of its own, only those of its children, collected
	// recursively to any depth.
	if(realizer instanceof GroupShape) {
	    final GroupShape gs = (GroupShape) realizer;
	    for (int i = 0, n = gs.childCount(); i < n; i++) {
		NodeRealizer childRealizer = gs.childAt(i);
		addPorts(childRealizer, ports);
	    }
	    return;
	}
	
	// A realizer with no handles adds nothing, so a leaf without handles leaves the collection
	// unchanged.
	if(realizer.getHandleIndexCount() > 0) {
	    for (int i = 0, n = realizer.getHandleIndexCount(); i < n; i++) {
		ports.add(realizer.findHandle(i));
	    }
	}
    }

    /**
     * Returns the source port of the given edge.
     */
    public Port getSourcePort(final Edge edge, final WriteContext context) {
	return findPort(edge, context, true);
    }

    /**
     * Returns the target port of the given edge.
     */
    public Port getTargetPort(final Edge edge, final WriteContext context) {
	return findPort(edge, context, false);
    }
    
    /**
     * The edge realizer's own source or target port is returned when there is no EdgeReconnector,
     * the edge is not an inter edge, or the requested end already lies on the edge's real node.
     * Otherwise the port comes from the inter edge data map, keyed by the parent node. Null
     * results when the graph is no GraphView or no port map exists.
     */
    private Port findPort(final Edge edge, final WriteContext context, boolean isSourcePort) {
	final Graph graph = context.getGraph();
	if (graph instanceof GraphView) {
	    final GraphView view = (GraphView) graph;
	
	    AbstractEdge realizer = view.getEdgeRealizer(edge);
	    EdgeReconnector er = view.getPaintContext();
	
	    //check if it is an intra- or interedge
	    if(er == null || !er.isInterEdge(edge)) {
		//it is a plain edge, link to realizer
		return isSourcePort ? NodePort.sourcePortOf(realizer) : NodePort.targetPortOf(realizer);
	    }
	
	    // The source parent is looked up before the target parent so that a source request can
	    // return early.
	    Node2 sourceParent = er.getSourceParent(edge);
	
	    //it is an inter edge. is the given port the "virtual" source port?
	    if(isSourcePort && sourceParent == edge.getSource()) {
		return NodePort.sourcePortOf(realizer);
	    }
	
	    Node2 targetParent = er.getTargetParent(edge);
	
	    //is the given port the "virtual" target port?
	    if(!isSourcePort && targetParent == edge.getTarget()) {
		return NodePort.targetPortOf(realizer);
	    }
	
	    //the given port represents the port at the source/target parent node of this edge
	    Map portMap = (Map) er.getInterEdgeData(edge).get(isSourcePort
		    ? "HierarchyManager.InterEdgeData.SOURCE_PORT" : "HierarchyManager.InterEdgeData.TARGET_PORT");
	    // A missing map yields null; a map without an entry for the parent also yields null
	    // through the lookup.
	    if(portMap != null) {
		return (NodePort) portMap.get(isSourcePort ? sourceParent : targetParent);
	    }
	}
	return null;
    }

}
