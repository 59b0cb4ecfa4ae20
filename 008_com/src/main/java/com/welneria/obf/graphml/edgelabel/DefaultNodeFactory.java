package com.welneria.obf.graphml.edgelabel;

import com.welneria.labeling.placement.Bounds;
import com.welneria.obf.graph.Edge;
import com.welneria.obf.graph.Node2;
import com.welneria.obf.graphml.Port;
import com.welneria.obf.diagram.AbstractEdge;
import com.welneria.obf.diagram.GraphView;
import com.welneria.obf.diagram.NodePort;
import com.welneria.obf.diagram.NodeRealizer;
import com.welneria.obf.graphml.input.NodeFactory;
import com.welneria.obf.graphml.input.ParseContext;
import com.welneria.obf.graphml.input.PropertyMap;

/**
 * The default <code>NodeFactory</code> implementation.
 * <p>
 * This class checks the creation properties for the existance of values
 * for <code>REALIZER</code> or <code>NODE_LAYOUT</code>. The first hit will create the actual node.
 * </p>
 */
public class DefaultNodeFactory implements NodeFactory {

  /**
   * A realizer property wins over a layout property; with neither, the node gets default
   * properties. A null PropertyMap in the context is not handled here.
   */
  public Node2 createNode(ParseContext context) {
    final GraphView graph = (GraphView) context.getGraph();

    // check for any creation properties, i.e. realizer etc.
    PropertyMap props = (PropertyMap) context.getContext(PropertyMap.class);
    NodeRealizer r = (NodeRealizer) props.get("y.io.graphml.input.CreationPropertyKeys.REALIZER"); //$NON-NLS-1$
    if(r != null) {
      return graph.createNodeFromRealizer(r);
    }
    Bounds bounds = (Bounds) props.get("y.io.graphml.input.CreationPropertyKeys.NODE_LAYOUT"); //$NON-NLS-1$
    if(bounds != null) {
      // The layout's x and y set the node position, then its width and height set the size, as two
      // separate steps.
      Node2 v = graph.createNodeAt(bounds.getX(), bounds.getY());
      graph.setNodeSize(v, bounds.getWidth(), bounds.getHeight());
      return v;
    }

    // nothing special to create => create node with default properties
    return graph.createNode();
  }

  public Edge createEdge(ParseContext context, Node2 source, Port sourcePort, Node2 target, Port targetPort) {
    final GraphView graph = (GraphView) context.getGraph();

    // check for any creation properties, i.e. realizer etc.
    PropertyMap props = (PropertyMap) context.getContext(PropertyMap.class);
    // Same creation key as for nodes, cast here to an edge realizer; without it the graph's
    // default edge is used. Ports are ignored.
    AbstractEdge r = (AbstractEdge) props.get("y.io.graphml.input.CreationPropertyKeys.REALIZER"); //$NON-NLS-1$
    if(r != null) {
      return graph.createEdge(source, target, r);
    } else {
      return graph.createDefaultEdge(source, target);
    }
  }

  public Port createLayoutBuilder(ParseContext context, Node2 node) {
    return new NodePort();
  }
}
