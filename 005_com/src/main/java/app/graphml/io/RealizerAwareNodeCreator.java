package app.graphml.io;

import lib.graph.Edge;
import lib.graph.GraphObject;
import lib.graph.Node2;
import graphml.io.ElementMarker;
import lib.io.graphml.input.CreationContext;
import lib.io.graphml.input.CreationProperties;
import lib.io.graphml.input.ElementCreator;
import app.canvas.EdgeRealizer;
import app.canvas.Overlay;
import app.canvas.Settings;
import view.hierarchy.Link;

import java.util.Collection;
import java.util.Iterator;

/**
 * An <code>ElementCreator</code> that creates folder nodes, group nodes, and regular nodes based on information
 * read from the GraphML.
 */
public class RealizerAwareNodeCreator implements ElementCreator {

  private ElementCreator delegate;

  /**
   * Creates a new instance using a default implementation of an <code>ElementCreator</code>.
   */
  public RealizerAwareNodeCreator() {
    this(new GraphCreationSerializer());
  }

  /**
   * Creates a new instance using the given <code>ElementCreator</code> delegate.
   */
  public RealizerAwareNodeCreator(ElementCreator delegate) {
    this.delegate = delegate;
  }

  public ElementCreator getDelegate() {
    return delegate;
  }

  /**
   * Creates a new <code>Node2</code> for the given <code>CreationContext</code>.
   * The new node and parts of its associated realizer are configured based on the properties stored in the context.
   * @return the <code>Node2</code> created.
   */
  public Node2 createNode(final CreationContext context) {
    final GraphObject graph = context.getGraph();
    final Link support = Link.of(graph);
    Node2 node;
    final CreationProperties props = (CreationProperties)context.get(CreationProperties.class);
    // Folder and group handling needs both the hierarchy support and the parsed properties;
    // otherwise every node is a regular node from the delegate.
    if (support != null && props != null) {
      final boolean isFolderNode = props.getFlag("y.io.graphml.input.CreationPropertyKeys.IS_FOLDER_NODE");
      final boolean isGroupNode = props.getFlag("y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE");
      final Node2 parent = findGroupNode(context);
      // A node flagged as both folder and group becomes a folder node, because the folder flag is
      // checked first.
      if (isFolderNode) {
        // Without a parent in the ancestors the folder is created at the top level of the graph.
        node = parent == null ? support.createFolderNode(graph) : support.createFolderNode(parent);
        applyFolderRealizer(graph, node, props);
      } else if (isGroupNode) {
        node = parent == null ?  support.createGroupNode(graph) : support.createGroupNode(parent);
        applyGroupRealizer(graph, node, props);
      } else {
        node = getDelegate().createNode(context);
        // Regular nodes come from the delegate first and are only then moved into the parent
        // group.
        if (parent != null) {
          support.placeIn(node, parent);
        }
        applyNodeProperties(graph, node, props);
      }
    } else {
      node = getDelegate().createNode(context);
      // Props may be null here, which is why applyNodeProperties must accept null.
      applyNodeProperties(graph, node, props);
    }
    return node;
  }

  /**
   * Searches for the parent node in the ancestors of the given {@link CreationContext}:
   * <p>
   * If there are more than two ancestors in the given context, the second ancestor is returned.
   * Otherwise <code>null</code> is returned.
   * </p>
   * @param context the context to search in
   * @return the second ancestor, or <code>null</code> if there are at most two ancestors.
   */
  protected Node2 findGroupNode(CreationContext context) {
    final Collection ancestors = context.getAncestors();
    // The first ancestor is skipped and the second taken as parent; with two or fewer ancestors
    // the node has no group parent.
    if (ancestors.size() > 2) {
      Iterator it = ancestors.iterator();
      it.next();
      // Assumes the second ancestor is a Node2; any other type throws ClassCastException.
      final Node2 node = (Node2) it.next();
      return node;
    }
    return null;
  }

  /**
   * A callback method that is called after a new regular node is created that can be overwritten by subclasses to
   * alter the newly created node right before it is returned.
   * @param graph the graph
   * @param node the newly created node to directly adjust after creation
   * @param props the already parsed properties, might be <code>null</code>
   */
  protected void applyNodeProperties(GraphObject graph, Node2 node, CreationProperties props) {
    // handled by subclasses
  }

  /**
   * A callback method that is called after a new folder node is created. It can be used by subclasses to alter the
   * newly created folder node if necessary.
   * @param graph the graph
   * @param node the newly created node to directly adjust after creation
   * @param props the already parsed properties
   */
  @SuppressWarnings( "unchecked" )
  protected void applyFolderRealizer(GraphObject graph, Node2 node, CreationProperties props) {
    applyRealizer(graph, node, props);
  }

  /**
   * A callback method that is called after a new group node is created. It can be used by subclasses to alter the
   * newly created group node if necessary.
   * @param graph the graph
   * @param node the newly created node to directly adjust after creation
   * @param props the already parsed properties
   */
  protected void applyGroupRealizer(GraphObject graph, Node2 node, CreationProperties props) {
    applyRealizer(graph, node, props);
  }

  /**
   * Props must not be null here; only the folder and group paths call this, and those require
   * props.
   */
  private void applyRealizer(GraphObject graph, Node2 node, CreationProperties props) {
    final Settings realizer = (Settings) props.get("y.io.graphml.input.CreationPropertyKeys.REALIZER");
    if (realizer != null) {
      // The graph is cast to Overlay, so a graph of another type throws ClassCastException once a
      // realizer is present.
      Overlay overlay = (Overlay) graph;
      overlay.setRealizer( node, realizer );
    }
  }

  /**
   * Creates a new <code>Edge</code> for the given <code>CreationContext</code>, <code>Node2</code>s
   * and their <code>ElementMarker</code>s.
   * The new <code>Edge</code> and parts its associated realizer are configured based on the properties stored in the
   * context.
   * @return the <code>Edge</code> created.
   */
  public Edge createEdge( CreationContext context, Node2 source, ElementMarker sourceMarker, Node2 target, ElementMarker targetMarker) {
    final GraphObject graph = context.getGraph();
    final Link support = Link.of(graph);
    final CreationProperties props = (CreationProperties)context.get( CreationProperties.class );
	// With hierarchy support the edge is created directly between the nodes and the markers are
	// ignored; only without support does the delegate receive them.
	final Edge result = support == null?getDelegate().createEdge(context, source, sourceMarker, target, targetMarker):support.createEdge(source, target);
    applyEdgeProperties(graph, result, props);
    return result;
  }

  /**
   * A callback method that is called after a new <code>Edge</code> is created that can be overwritten by subclasses to
   * alter the newly created <code>Edge</code> right before it is returned.
   * @param graph the graph
   * @param edge the newly created <code>Edge</code> to directly adjust after creation
   * @param props the already parsed properties, might be <code>null</code>
   */
  @SuppressWarnings( "unchecked" )
  protected void applyEdgeProperties(GraphObject graph, Edge edge, CreationProperties props) {
    // With null props or no realizer entry the edge keeps its current realizer.
    final EdgeRealizer realizer = props == null ? null : (EdgeRealizer) props.get( "y.io.graphml.input.CreationPropertyKeys.REALIZER");
    // The realizer is only set when it differs by identity from the one the edge already has,
    // avoiding a redundant assignment.
    if ( (realizer != null) && (realizer != ((Overlay) graph).getRealizer(edge)) ) {
      Overlay overlay = (Overlay) graph;
      overlay.setRealizer( edge, realizer );
    }
  }

  public ElementMarker createEdgeRealizer( CreationContext context, Node2 lookup )
  {
    // Passed straight to the delegate with no realizer handling of its own.
    return delegate.createEdgeRealizer( context, lookup );
  }
}
