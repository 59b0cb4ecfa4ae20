package com.welneria.obf.graphml.edgelabel;

import com.welneria.obf.graph.Edge;
import com.welneria.obf.graph.Node2;
import com.welneria.obf.graphml.Port;
import com.welneria.obf.B.I.layout.EdgeReconnector;
import com.welneria.obf.diagram.AbstractEdge;
import com.welneria.obf.diagram.GraphView;
import com.welneria.obf.diagram.NodeRealizer;
import com.welneria.obf.graphml.input.NodeFactory;
import com.welneria.obf.graphml.input.ParseContext;
import com.welneria.obf.graphml.input.PropertyMap;

import java.util.Collection;
import java.util.Iterator;

/**
 * A <code>NodeFactory</code> implementation that handles folder and group nodes.
 * <p>
 * This class checks the creation properties for folder and group nodes. For all other
 * nodes, and if the graph has no <code>EdgeReconnector</code>, the given delegate
 * {@link NodeFactory factory} will be used.
 * </p>
 */
public class DelegatingNodeFactory implements NodeFactory {

  /** Getter for property delegate.
   * @return Value of property delegate.
   */
  public NodeFactory getDelegate() {
    return delegate;
  }

  private NodeFactory delegate;

  /**
   * Creates a new instance of <code>DelegatingNodeFactory</code>
   * that uses the default delegate,
   * an instance of {@link DefaultNodeFactory}.
   */
  public DelegatingNodeFactory() {
    this(new DefaultNodeFactory());
  }

  /**
   * Creates a new instance of <code>DelegatingNodeFactory</code> with the given
   * delegate.
   */
  public DelegatingNodeFactory(final NodeFactory delegate) {
    this.delegate = delegate;
  }

  public Node2 createNode(ParseContext context) {
    GraphView graph = (GraphView) context.getGraph();
    // Folder and group handling needs both an EdgeReconnector for the view and creation
    // properties; lacking either, the delegate alone creates the node.
    EdgeReconnector ec = EdgeReconnector.forView(graph);
    PropertyMap purs = (PropertyMap) context.getContext(PropertyMap.class);
    if(ec == null || purs == null) {
      return getDelegate().createNode(context);
    }

    final boolean isFolderNode = purs.getBoolean("y.io.graphml.input.CreationPropertyKeys.IS_FOLDER_NODE"); //$NON-NLS-1$
    final boolean isGroupNode = purs.getBoolean("y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE"); //$NON-NLS-1$
    final NodeRealizer r = (NodeRealizer) purs.get("y.io.graphml.input.CreationPropertyKeys.REALIZER"); //$NON-NLS-1$
    final Node2 group;
    {
      // find the enclosing node, if any
      final Collection parsedGraphs = context.getNodePath();
      // The node path starts with the current entry, so the second entry is the enclosing node.
      // Only with more than two entries is one taken; with two or fewer the node is placed at top
      // level.
      if(parsedGraphs.size() > 2) {
        final Iterator iter = parsedGraphs.iterator();
        iter.next(); // skip current
        group = (Node2) iter.next();
      } else {
        group = null;
      }
    }

    final Node2 v;
    // Folder is checked before group, so a node flagged as both becomes a folder node. The
    // realizer, if any, replaces the one the reconnector set.
    if(isFolderNode) {
      v = group == null ? ec.createFolderNode(graph) : ec.createFolderNodeAround(group);
      if(r != null) {
        graph.setRealizer(v, r);
      }
      return v;
    }
    if(isGroupNode) {
      v = group == null ? ec.createGroupNode(graph) : ec.createGroupNodeAround(group);
      if(r != null) {
        graph.setRealizer(v, r);
      }
      return v;
    }

    // delegate
    v = getDelegate().createNode(context);
    if(group != null) {
      ec.moveInto(v, group);
    }
    return v;
  }

  public Edge createEdge(ParseContext context, Node2 source, Port sourcePort, Node2 target, Port targetPort) {
    final GraphView graph = (GraphView) context.getGraph();
    EdgeReconnector ec = EdgeReconnector.forView(graph);
    // With a reconnector the edge is made by connect and ports are ignored; the realizer is
    // applied afterwards. Here, unlike createNode, the PropertyMap is assumed present.
    if(ec != null) {
      final Edge e = ec.connect(source, target);
      // check for any creation properties, i.e. realizer etc.
      PropertyMap purs = (PropertyMap) context.getContext(PropertyMap.class);
      AbstractEdge r = (AbstractEdge) purs.get("y.io.graphml.input.CreationPropertyKeys.REALIZER"); //$NON-NLS-1$
      if(r != null) {
        graph.setEdgeRealizer(e, r);
      }
      return e;
    }
    // delegate
    return getDelegate().createEdge(context, source, sourcePort, target, targetPort);
  }

  public Port createLayoutBuilder(ParseContext context, Node2 node) {
    return delegate.createLayoutBuilder(context, node);
  }

}
