/*
 * A graph that keeps a realizer object on each node and edge, inside NodeRealizerWrapper and
 * EdgeRealizerWrapper, so geometry, labels, ports, bends and selection are all read from and
 * written to those realizers. New nodes and edges start from duplicates of two default realizers,
 * and if a batch is open their creation is queued as a GraphChangeEvent. Selection, bounds and
 * deletion methods walk nodeCursor and edgeCursor and query each realizer, and most selection
 * changes that touch many elements run between beginBatch and endBatch. The view also holds
 * registered interactions (CanvasHost) and overlays, one StructureListener, and two listener lists
 * notified by the fire methods.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.graph.base.Cursor;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.EdgeList;
import com.welneria.obf.graph.base.Graph;
import com.welneria.obf.graph.base.GraphChangeEvent;
import com.welneria.obf.graph.base.Node;
import com.welneria.obf.graph.base.NodeCursor;
import com.welneria.obf.graph.base.NodeList;
import com.welneria.obf.graph.base.ObjectList;
import com.welneria.obf.B.I.layout.EdgeReconnector;
import com.welneria.obf.graph.layout.EdgeLayout;
import com.welneria.labeling.placement.LayoutGraph;
import com.welneria.obf.graph.layout.NodeLabelLayout;
import com.welneria.obf.graph.layout.NodeLayout;
import com.welneria.labeling.placement.PlacementContext;
import com.welneria.obf.graph.state.StateModel;

import java.awt.Rectangle;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class GraphView extends LayoutGraph {

  /**
   * Overrides the superclass hook so that state objects come from DiagramStates.StateFactoryImpl.
   */
  @Override
  protected StateModel.StateFactory createStateFactory() {
    return new DiagramStates.StateFactoryImpl();
  }

  /**
   * Templates for new elements: the create methods attach duplicate() of these, never the stored
   * instances themselves.
   */
  private NodeRealizer defaultNodeRealizer;
  private AbstractEdge defaultEdgeRealizer;
  private ObjectList interactions;
  private ObjectList overlays;
  /**
   * Explicit active host; while null, getActiveInteraction falls back to the first registered
   * interaction.
   */
  private CanvasHost activeInteraction;
  private URL imageUrl;
  /**
   * Only stored and returned by this class; nothing here reads it.
   */
  private EdgeReconnector paintContext;
  /**
   * A single slot: setting a listener replaces the previous one, and null turns structure
   * notifications off.
   */
  private StructureListener structureListener;
  /**
   * Holds GraphListener instances; realizerListeners below holds LabelChangeListener instances.
   */
  private ArrayList graphListeners;
  private ArrayList realizerListeners;

  /**
   * A fresh view uses a DummyNode and a DefaultEdge as its templates.
   */
  public GraphView() {
    init(new DummyNode(), new DefaultEdge());
  }

  public GraphView(final GraphView other) {
    this(other, other.nodeCursor());
  }

  /**
   * The superclass receives the source graph and the node cursor; the templates are the duplicates
   * returned by the source's realizers. init then creates empty lists, so interactions, overlays
   * and listeners are not carried over, and paintContext and imageUrl start as null.
   */
  public GraphView(final GraphView graph, final Cursor selectedNodes) {
    super(graph, selectedNodes);
    init(graph.defaultNodeRealizer.duplicate(), 
         graph.defaultEdgeRealizer.duplicate());
  }

  /**
   * Shared by both constructors, so every instance starts with empty interaction, overlay and
   * listener lists.
   */
  private void init(final NodeRealizer defaultNodeRealizer,
      final AbstractEdge defaultEdgeRealizer) {
    this.defaultNodeRealizer = defaultNodeRealizer;
    this.defaultEdgeRealizer = defaultEdgeRealizer;
    this.interactions = new ObjectList();
    this.overlays = new ObjectList();
    this.graphListeners = new ArrayList();
    this.realizerListeners = new ArrayList();
  }

  @Override
  public Graph copy() {
    return new GraphView(this);
  }

  @Override
  public Graph createEmpty() {
    return new GraphView();
  }

  @Override
  public void reconnectEdgeIndexed(final Edge edge, Node source, Edge sourceBend,
      int sourceIndex, Node target, Edge targetBend, int targetIndex) {
    super.reconnectEdgeIndexed(edge, source, sourceBend, sourceIndex, target, targetBend, targetIndex);
    AbstractEdge realizer = getEdgeRealizer(edge);
    if (realizer != null) {
      realizer.updateGeometry();
    }
  }

  @Override
  public void reconnectEdge(final Edge edge, Node source, Node target) {
    super.reconnectEdge(edge, source, target);
    AbstractEdge edgeRealizer = getEdgeRealizer(edge);
    if (edgeRealizer != null) {
      edgeRealizer.updateGeometry();
    }
  }

  public void setPaintContext(final EdgeReconnector paintContext) {
    this.paintContext = paintContext;
  }
  
  public EdgeReconnector getPaintContext() {
    return paintContext;
  }

  /**
   * Each call duplicates the template, so every new edge has its own realizer.
   */
  public Edge createDefaultEdge(final Node source, final Node target) {
    return createEdge(source, target, defaultEdgeRealizer.duplicate());
  }

  /**
   * Attaches the given realizer as-is, with no tail or head edge and port 0 on both ends.
   */
  public Edge createEdge(final Node source, final Node target,
                                   final AbstractEdge realizer) {
    return addEdge(source, null, target, null,
                    0, 0, realizer);
  }

  public Edge createEdgeAt(final Node source, final Edge sourceEdge,
                                     final Node target, final Edge targetEdge,
                                     final int sPort, final int tPort) {
    return addEdge(source, sourceEdge, target, targetEdge,
                    sPort, tPort, defaultEdgeRealizer.duplicate());
  }

  /**
   * The wrapper constructor receives this graph along with the endpoints and realizer. Outside a
   * batch no event is queued here; inside one, the new edge is queued with type byte 1 (nodes use
   * 0 in createNodeFromRealizer).
   */
  public Edge addEdge(final Node source, final Edge sourceTail,
                                final Node target, final Edge targetHead, final int sPort,
                                final int tPort, final AbstractEdge realizer) {
      EdgeRealizerWrapper edge = new EdgeRealizerWrapper(this, source, sourceTail, 
        target, targetHead, sPort, tPort, realizer);
    if (isBatchOpen()) {
      GraphChangeEvent event = new GraphChangeEvent(this, (byte) 1, edge);
      queueEvent(event);
    }
    return edge;
  }

  public Node createNode() {
    return createNodeFromRealizer(defaultNodeRealizer.duplicate());
  }

  /**
   * The template's duplicate is centred on (x, y) before the wrapper is built, so the node never
   * exists at the template's position.
   */
  public Node createNodeAt(final double x, final double y) {
    NodeRealizer realizer = defaultNodeRealizer.duplicate();
    realizer.setCenter(x, y);
    return createNodeFromRealizer(realizer);
  }
 
  public Node createNodeWithLabel(double x, double y, String text) {
    NodeRealizer realizer = defaultNodeRealizer.duplicate();
    realizer.setCenter(x, y);
    realizer.setLabel(text);
    return createNodeFromRealizer(realizer);
  }

  /**
   * Size is set before the centre; if setSize keeps the top-left corner fixed, reversing the two
   * calls would leave the node off-centre.
   */
  public Node createNodeWithSize(double x, double y, double width, double height,
      String text) {
    NodeRealizer realizer = defaultNodeRealizer.duplicate();
    realizer.setSize(width, height);
    realizer.setCenter(x, y);
    realizer.setLabel(text);
    return createNodeFromRealizer(realizer);
  }

  /**
   * Every node creation path ends here, so all nodes of this view are NodeRealizerWrapper
   * instances, which getRealizer relies on.
   */
  public Node createNodeFromRealizer(NodeRealizer realizer) {
    NodeRealizerWrapper wrapper = new NodeRealizerWrapper(this, realizer);
    if (isBatchOpen()) {
      GraphChangeEvent event = new GraphChangeEvent(this, (byte) 0, wrapper);
      queueEvent(event);
    }
    return wrapper;
  }
 
  public Rectangle getGraphBounds() {
    // Width and height -1 mark an empty Rectangle; with no nodes and no edges the loops do not run
    // and this empty rectangle is returned.
    Rectangle rect = new Rectangle(0, 0, -1, -1);
    for (NodeCursor nodes = nodeCursor(); nodes.valid(); nodes.next()) {
      NodeRealizer nodeRealizer = getRealizer(nodes.node());
      nodeRealizer.addBoundsTo(rect);
    }
    for (EdgeCursor edges = edgeCursor(); edges.valid(); edges.next()) {
      AbstractEdge edgeRealizer = getEdgeRealizer(edges.edge());
      edgeRealizer.addBoundsTo(rect);
    }
    return rect;
  }

  /**
   * Each node decides for itself via addStyledBoundsTo, while an edge contributes only when its
   * getStyle equals templateStyle.
   */
  public Rectangle getBoundsByStyle(byte templateStyle) {
    Rectangle rect = new Rectangle(0, 0, -1, -1);
    for (NodeCursor nodes = nodeCursor(); nodes.valid(); nodes.next()) {
      NodeRealizer nodeRealizer = getRealizer(nodes.node());
      nodeRealizer.addStyledBoundsTo(rect, templateStyle);
    }
    for (EdgeCursor edges = edgeCursor(); edges.valid(); edges.next()) {
      AbstractEdge edgeRealizer = getEdgeRealizer(edges.edge());
      if (edgeRealizer.getStyle() == templateStyle) {
        edgeRealizer.addBoundsTo(rect);
      }
    }
    return rect;
  }

  /**
   * Applies the same anchor type to every node and edge realizer in the graph.
   */
  public void setAnchorType(byte anchorType) {
    for (NodeCursor nodes = nodeCursor(); nodes.valid(); nodes.next()) {
      NodeRealizer nodeRealizer = getRealizer(nodes.node());
      nodeRealizer.setAnchorType(anchorType);
    }
    for (EdgeCursor edges = edgeCursor(); edges.valid(); edges.next()) {
      AbstractEdge edgeRealizer = getEdgeRealizer(edges.edge());
      edgeRealizer.setAnchorType(anchorType);
    }
  }

  /**
   * Shifts by the offset between the requested point and the current bounds origin. Example:
   * bounds at (40, 30) and target (100, 100) give dx 60 and dy 70. Only nodes and the
   * edgeLabelCursor items are translated. The returned rectangle keeps the old size, and its
   * location is truncated to int, so 100.7 becomes 100.
   */
  public Rectangle moveGraphTo(double x, double y) {
    Rectangle bounds = getGraphBounds();
    double dx = x - bounds.getX();
    double dy = y - bounds.getY();
    moveNodes(nodeCursor(), dx, dy);
    moveLabels(edgeLabelCursor(), dx, dy);
    bounds.setLocation((int)x, (int)y);
    return bounds;
  }

  /**
   * Builds a new EdgeLabelCursor on each call; this cursor is the label source for moveLabels,
   * getSelectedLabels, unselectLabels, canRemove and setGraphBoundsValues.
   */
  public BendIterator edgeLabelCursor() {
    return new EdgeLabelCursor(this);
  }
  
  /**
   * Stored without duplicating; existing nodes keep their realizers, and only later creations
   * duplicate the new template.
   */
  public void setDefaultNodeRealizer(NodeRealizer realizer) {
    this.defaultNodeRealizer = realizer;
  }

  public void setDefaultEdgeRealizer(AbstractEdge realizer) {
    this.defaultEdgeRealizer = realizer;
  }

  public NodeRealizer getDefaultNodeRealizer() {
    return defaultNodeRealizer;
  }

  public AbstractEdge getDefaultEdgeRealizer() {
    return defaultEdgeRealizer;
  }
 
  public NodeRealizer getRealizer(Node node) {    
    // A node not created through NodeRealizerWrapper makes this cast throw ClassCastException;
    // edges have the same requirement in getEdgeRealizer.
    return ((NodeRealizerWrapper)node).realizer;
  }

  public AbstractEdge getEdgeRealizer(Edge edge) {
    return ((EdgeRealizerWrapper)edge).realizer;
  }

  /**
   * The new realizer is attached before it replaces the old one in the wrapper; listeners then
   * receive both under the property name "realizer". The old realizer is not detached here.
   */
  public void setRealizer(Node node, NodeRealizer realizer) {
    NodeRealizer old = ((NodeRealizerWrapper)node).realizer;
    realizer.attachTo(node);
    ((NodeRealizerWrapper)node).realizer = realizer;
    fireRealizerEvent(node, "realizer", old, realizer);
  }

  public void setEdgeRealizer(Edge edge, AbstractEdge realizer) {
    AbstractEdge old = ((EdgeRealizerWrapper)edge).realizer;
    realizer.attachTo(edge);
    ((EdgeRealizerWrapper)edge).realizer = realizer;
    fireRealizerEvent(edge, "realizer", old, realizer);
  }

  /**
   * The realizer itself is returned as the node's NodeLayout, so layout code works directly on the
   * realizer.
   */
  public NodeLayout getNodeGraphics(Node node) {
    return getRealizer(node);
  }

  public EdgeLayout getEdgeGraphics(Edge edge) {
    return getEdgeRealizer(edge);
  }

  /**
   * Copies the realizer's labels into a fresh array whose length is labelCount(); a node with no
   * labels gives an empty array.
   */
  public NodeLabelLayout[] getNodePorts(Node node) {
    NodeRealizer realizer = getRealizer(node);
    NodeLabelLayout[] portArray = new NodeLabelLayout[realizer.labelCount()];
    for (int i = 0; i < portArray.length; i++) {
      portArray[i] = realizer.getLabel(i);
    }
    return portArray;
  }

  public PlacementContext[] getNodeLabelsOf(Edge edge) {
    AbstractEdge realizer = getEdgeRealizer(edge);
    PlacementContext[] n = new PlacementContext[realizer.labelCount()];
    for (int i = 0; i < n.length; i++) {
      n[i] = realizer.getLabel(i);
    }
    return n;
  }

  /**
   * Casts the connector to Label and asks it for its owner; any other NodeLabelLayout type throws
   * ClassCastException.
   */
  public Node getOwnerNode(NodeLabelLayout connector) {
    return ((Label)connector).getOwnerLayer();
  }

  public Edge getOwnerEdge(PlacementContext context) {
    return ((EdgeLabel)context).getOwnerEdge();
  }

  /**
   * Returns true only when nothing checked is selected: node realizers, their labels and ports,
   * edge realizers, their bends and labels, and the edgeLabelCursor items. The first selected item
   * found ends the scan with false.
   */
  public boolean canRemove() {
    for (NodeCursor nodes = nodeCursor(); nodes.valid(); nodes.next()) {
      NodeRealizer realizer = getRealizer(nodes.node());
      if (realizer.isSelected()) {
        return false;
      }
      if (realizer.labelCount() > 0) {
        for (int i = 0; i < realizer.labelCount(); i++) {
          if (realizer.getLabel(i).isSelected()) {
            return false;
          }
        }
      }
      if (realizer.portCount() > 0) {
        for (Iterator it = realizer.ports(); it.hasNext();) {
          NodePort port = (NodePort)it.next();
          if (port.isSelected()) {
            return false;
          }
        }
      }
    }
    for (EdgeCursor edges = edgeCursor(); edges.valid(); edges.next()) {
      AbstractEdge realizer = getEdgeRealizer(edges.edge());
      if (realizer.isSelected()) {
        return false;
      }
      if (realizer.bendCount() > 0) {
        for (BendIterator bends = realizer.bends(); bends.valid(); bends.next()) {
          if (bends.bend().isSelected()) {
            return false;
          }
        }
      }
      if (realizer.labelCount() > 0) {
        for (int i = 0; i < realizer.labelCount(); i++) {
          if (realizer.getLabel(i).isSelected()) {
            return false;
          }
        }
      }
    }
    for (BendIterator bends = edgeLabelCursor(); bends.valid(); bends.next()) {
      if (bends.bend().isSelected()) {
        return false;
      }
    }
    return true;
  }

  public boolean isSingleSelection() {
    // Counts only selected nodes plus selected edgeLabelCursor items. One selected node and no
    // selected items gives 1 and true; one node and one item gives 2 and false. Selected edges are
    // not counted.
    return getSelectedNodes().size() + getSelectedLabels().size() == 1;
  }

  public NodeCursor getSelectedNodes() {
    // The result is a new list, so later selection changes do not alter the returned cursor's
    // contents.
    NodeList selectedNodes = new NodeList();
    for (NodeCursor nodes = nodeCursor(); nodes.valid(); nodes.next()) {
      if (getRealizer(nodes.node()).isSelected()) {
        selectedNodes.add(nodes.node());
      }
    }
    return selectedNodes.cursor();
  }

  public EdgeCursor getSelectedEdges() {
    EdgeList selectedEdges = new EdgeList();
    for (EdgeCursor edges = edgeCursor(); edges.valid(); edges.next()) {
      if (getEdgeRealizer(edges.edge()).isSelected()) {
        selectedEdges.add(edges.edge());
      }
    }
    return selectedEdges.cursor();
  }
  
  /**
   * Collects selected labels only, edge labels before node labels; selected nodes, edges and bends
   * are not included.
   */
  public Cursor getSelectedItems() {
    ObjectList selectedItems = new ObjectList();
    for (EdgeCursor edges = edgeCursor(); edges.valid(); edges.next()) {
      AbstractEdge realizer = getEdgeRealizer(edges.edge());
      if (realizer.labelCount() > 0) {
        for (int i = 0; i < realizer.labelCount(); i++) {
          EdgeLabel label = realizer.getLabel(i);
          if (label.isSelected()) {
            selectedItems.add(label);
          }
        }
      }
    }
    for (NodeCursor nodes = nodeCursor(); nodes.valid(); nodes.next()) {
      NodeRealizer realizer = getRealizer(nodes.node());
      if (realizer.labelCount() > 0) {
        for (int i = 0; i < realizer.labelCount(); i++) {
          Label label = realizer.getLabel(i);
          if (label.isSelected()) {
            selectedItems.add(label);
          }
        }
      }
    }
    return selectedItems.cursor();
  }

  public BendIterator getSelectedLabels() {
    BendList w = new BendList();
    for (BendIterator it = edgeLabelCursor(); it.valid(); it.next()) {
      if (it.bend().isSelected()) {
        w.add(it.bend());
      }
    }
    return w.cursor();
  }

  /**
   * Clears nodes, their labels and ports, edges, their labels and their bends. The edgeLabelCursor
   * items are handled by unselectLabels instead.
   */
  public void unselectAll() {
    beginBatch();
    for (NodeCursor nodes = nodeCursor(); nodes.valid(); nodes.next()) {
      NodeRealizer realizer = getRealizer(nodes.node());
      realizer.setSelected(false);
      if (realizer.labelCount() > 0) { 
        for (int i = 0; i < realizer.labelCount(); i++) {
          realizer.getLabel(i).setSelected(false);
        }
      }
      if (realizer.portCount() > 0) { 
        for (Iterator i = realizer.ports(); i.hasNext();) {
          ((NodePort)i.next()).setSelected(false);
        }
      }
    }
    for (EdgeCursor edges = edgeCursor(); edges.valid(); edges.next()) {
      AbstractEdge realizer = getEdgeRealizer(edges.edge());
      realizer.setSelected(false);
      if (realizer.labelCount() > 0) {
        for (int i = 0; i < realizer.labelCount(); i++) {
          realizer.getLabel(i).setSelected(false);
        }
      }
      for (BendIterator bend = realizer.bends(); bend.valid(); bend.next()) {
        bend.bend().setSelected(false);
      }
    }
    endBatch();
  }

  /**
   * Only the node realizers' own flag is cleared; their labels and ports keep their selection.
   */
  public void unselectNodes() {
    beginBatch();
    for (NodeCursor nodes = nodeCursor(); nodes.valid(); nodes.next())
      getRealizer(nodes.node()).setSelected(false);
    endBatch();
  }

  public void unselectEdges() {
    beginBatch();
    for (EdgeCursor edges = edgeCursor(); edges.valid(); edges.next())
      getEdgeRealizer(edges.edge()).setSelected(false);
    endBatch();
  }

  public void unselectLabels() {
    beginBatch();
    for (BendIterator it = edgeLabelCursor(); it.valid(); it.next())
      it.bend().setSelected(false);
    endBatch();
  }

  /**
   * Clears node labels and edge labels, but leaves the nodes and edges themselves selected.
   */
  public void unselectNodeElements() {
    beginBatch();
    for (NodeCursor nodes = nodeCursor(); nodes.valid(); nodes.next()) {
      NodeRealizer realizer = getRealizer(nodes.node());
      if (realizer.labelCount() > 0) {
        for (int i = 0; i < realizer.labelCount(); i++) {
          realizer.getLabel(i).setSelected(false);
        }
      }
    }
    for (EdgeCursor edges = edgeCursor(); edges.valid(); edges.next()) {
      AbstractEdge realizer = getEdgeRealizer(edges.edge());
      if (realizer.labelCount() > 0) {
        for (int i = 0; i < realizer.labelCount(); i++) {
          realizer.getLabel(i).setSelected(false);
        }
      }
    }
    endBatch();
  }

  /**
   * Despite the name, only node ports are cleared here; node labels are left as they are.
   */
  public void unselectNodeLabels() {
    beginBatch();
    for (NodeCursor nodes = nodeCursor(); nodes.valid(); nodes.next()) {
      NodeRealizer realizer = getRealizer(nodes.node());
      if (realizer.portCount() > 0) { 
        for (Iterator i = realizer.ports(); i.hasNext();) {
          ((NodePort)i.next()).setSelected(false);
        }
      }
    }
    endBatch();
  }
  
  public void moveNodes(NodeCursor nodes, double dx, double dy) {
    // Rewinding first means a cursor that was already advanced still visits every node. Only node
    // realizers move, not edge bends.
    for (nodes.rewind(); nodes.valid(); nodes.next()) {
      getRealizer(nodes.node()).translate(dx, dy);
    }
  }

  /**
   * Also rewinds first, so the caller may pass a cursor in any position.
   */
  public void moveLabels(BendIterator labelCursor, double dx, double dy) {
    for (labelCursor.rewind(); labelCursor.valid(); labelCursor.next()) {
      labelCursor.bend().translate(dx, dy);
    }
  }

  /**
   * Runs in two passes, edges then nodes. An element with a selected part reports to the structure
   * listener with a one-element cursor before its parts are removed. The whole element is removed
   * when its realizer is selected.
   */
  public void deleteSelection() {
    if (isBatchOpen()) {
      beginBatch();
    }
    try {
      for (EdgeCursor edges = edgeCursor(); edges.valid(); edges.next()) {
        AbstractEdge edgeRealizer = getEdgeRealizer(edges.edge());
        boolean remove = false;
        for (BendIterator bends = edgeRealizer.bends(); bends.valid(); bends.next()) {
          if (bends.bend().isSelected()) {
            remove = true;
            break;
          }
        }
        if (edgeRealizer.labelCount() > 0)
          for (int i = 0; i < edgeRealizer.labelCount(); i++) {
            EdgeLabel label = edgeRealizer.getLabel(i);
            if (label.isSelected()) {
              remove = true;
              break;
            }
          }
        if (remove) {
          // The notification comes before any bend or label is removed.
          this.fireEdgesChanged(
              new EdgeList(edges.edge()).cursor());
          // Read again after the notification, so removals apply to the realizer the edge holds at
          // this point, including one set by the listener.
          edgeRealizer = getEdgeRealizer(edges.edge());
          for (BendIterator bends = edgeRealizer.bends(); bends.valid(); bends.next()) {
            if (bends.bend().isSelected()) {
              edgeRealizer.removeBend(bends.bend());
            }
          }
          // the index only advances past labels that are kept
          for (int i = 0; i < edgeRealizer.labelCount();) {
            EdgeLabel label = edgeRealizer.getLabel(i);
            if (label.isSelected()) {
              // Example: labels [A selected, B, C selected] remove A at index 0, keep B and move
              // to 1, then remove C. B remains, and the loop ends at count 1.
              edgeRealizer.removeLabel(label);
            } else {
              i++;
            }
          }
        }
        // Independent of the bend and label pass: an edge is removed only when its realizer is
        // selected.
        if (edgeRealizer.isSelected()) {
          removeEdge(edges.edge());
        }
      }
      // Runs after the edge pass, so edges removed above are no longer visited here.
      for (NodeCursor nodes = nodeCursor(); nodes.valid(); nodes.next()) {
        Node node = nodes.node();
        NodeRealizer realizer = getRealizer(node);
        boolean remove = false;
        int portCount = realizer.portCount();
        if (portCount > 0) {
          for (Iterator ni = realizer.ports(); ni.hasNext();) {
            NodePort port = (NodePort)ni.next();
            if (port.isSelected()) {
              remove = true;
              break;
            }
          }
        }
        if (realizer.labelCount() > 0)
          for (int i = 0; i < realizer.labelCount(); i++) {
            Label label = realizer.getLabel(i);
            if (label.isSelected()) {
              remove = true;
              break;
            }
          }
        if (remove) {
          // Same order as the edge pass: notify first, then read the realizer again.
          fireNodesChanged(new NodeList(node).cursor());
          realizer = getRealizer(node);
          // Works from the highest index down. Example with three ports where 0 and 2 are
          // selected: i=2 is removed, i=1 is kept, i=0 is removed. If removePort shifts later
          // ports down, the indices still to be visited are unaffected.
          for (int i = realizer.portCount(); i-- > 0;)
            if (realizer.port(i).isSelected()) {
              realizer.removePort(i);
            }
          // the index only advances past labels that are kept
          for (int i = 0; i < realizer.labelCount();) {
            Label nl = realizer.getLabel(i);
            if (nl.isSelected()) {
              realizer.removeLabel(nl);
            } else {
              i++;
            }
          }
        }
        // The node is removed only when its realizer is selected.
        if (realizer.isSelected()) {
          removeNode(node);
        }
      }
    } finally {
      if (isBatchOpen()) {
        endBatch();
      }
    }
  }

  public void setGraphBounds(Rectangle rect) {
    setGraphBoundsValues(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
  }

  /**
   * Nodes whose realizers intersect the area are passed to SelectionTool.notifyNodeChanged, and
   * intersecting edgeLabelCursor items are marked selected. Items outside the area are left
   * unchanged.
   */
  public void setGraphBoundsValues(double x, double y, double width, double height) {
    for (NodeCursor nodes = nodeCursor(); nodes.valid(); nodes.next()) {
      Node node = nodes.node();
      NodeRealizer realizer = getRealizer(node);
      if (realizer.intersectsRect(x, y, width, height)) {
        SelectionTool.notifyNodeChanged(this, node);
      }
    }
    for (BendIterator bends = edgeLabelCursor(); bends.valid(); bends.next()) {
      Bend bend = bends.bend();
      if (bend.intersectsRect(x, y, width, height)) {
        bend.setSelected(true);
      }
    }
  }
  
  /**
   * These setters and the getters below delegate straight to the realizer; this class keeps no
   * separate copy of node geometry.
   */
  public void setNodeSize(Node node, double width, double height) {
    getRealizer(node).setSize(width, height);
  }

  public void setNodeCenter(Node node, double x, double y) {
    getRealizer(node).setCenter(x, y);
  }

  public void setNodeLocation(Node node, double x, double y) {
    getRealizer(node).setLocation(x, y);
  }

  public double getNodeX(Node node) {
    return getRealizer(node).getX();
  }

  public double getNodeY(Node node) {
    return getRealizer(node).getY();
  }

  public double getNodeWidth(Node node) {
    return getRealizer(node).getWidth();
  }

  public double getNodeHeight(Node node) {
    return getRealizer(node).getHeight();
  }

  public double getNodeCenterX(Node node) {
    return getRealizer(node).getCenterX();
  }

  public double getNodeCenterY(Node node) {
    return getRealizer(node).getCenterY();
  }

  /**
   * Builds a HitInfo for this graph at (x, y); the trailing integer arguments are fixed and passed
   * unchanged.
   */
  public HitInfo createGroupNode(double x, double y, boolean update) {
    return new HitInfo(this, x, y, update, 0, 1, 2, 3, 4, 6, 5);
  }

  public HitInfo createGroupNodeAt(double x, double y) {
    return createGroupNode(x, y, true);
  }

  public void setNodeLabel(Node node, String label) {
    getRealizer(node).setLabel(label);
  }

  public String getNodeLabel(Node node) {
    return getRealizer(node).getLabelText();
  }
  
  public void setEdgeLabel(Edge edge, String label) {
    getEdgeRealizer(edge).setText(label);
  }

  public String getEdgeLabel(Edge edge) {
    return getEdgeRealizer(edge).getText();
  }
  
  public void setEdgeSelected(Edge edge, boolean selected) {
    getEdgeRealizer(edge).setSelected(selected);
  }

  /**
   * Acts on the label directly; this graph plays no part.
   */
  public void setLabelSelected(TextComponent label, boolean selected) {
    label.setSelected(selected);
  }

  /**
   * An invalid cursor returns before a batch is opened. The cursor is not rewound, unlike in
   * moveNodes, so only edges from its current position onward change.
   */
  public void setEdgesSelected(EdgeCursor edgeCursor, boolean selected) {
    if (!edgeCursor.valid()) {
      return;
    }
    beginBatch();
    for (; edgeCursor.valid(); edgeCursor.next()) {
      getEdgeRealizer(edgeCursor.edge()).setSelected(selected);
    }
    endBatch();
  }

  public void setNodeSelected(Node node, boolean selected) {
    getRealizer(node).setSelected(selected);
  }

  public void setNodesSelected(NodeCursor nodeCursor, boolean selected) {
    if (!nodeCursor.valid()) {
      return;
    }
    beginBatch();
    for (; nodeCursor.valid(); nodeCursor.next()) {
      getRealizer(nodeCursor.node()).setSelected(selected);
    }
    endBatch();
  }

  public void setLabelsSelected(BendIterator labelCursor, boolean selected) {
    if (!labelCursor.valid()) {
      return;
    }
    beginBatch();
    for (; labelCursor.valid(); labelCursor.next()) {
      labelCursor.bend().setSelected(selected);
    }
    endBatch();
  }

  /**
   * Uses the realizer's bends() iterator, so the selection that changes belongs to that iterator's
   * items, not to the entries reached through getLabel.
   */
  public void setEdgeLabelsSelected(Edge edge, boolean selected) {
    setLabelsSelected(getEdgeRealizer(edge).bends(), selected);
  }

  public void setEdgesLabelsSelected(EdgeCursor edgeCursor, boolean selected) {
    if (!edgeCursor.valid()) {
      return;
    }
    beginBatch();
    for (; edgeCursor.valid(); edgeCursor.next()) {
      setEdgeLabelsSelected(edgeCursor.edge(), selected);
    }
    endBatch();
  }

  /**
   * Nodes go through setNodesSelected, and edges through setEdgesLabelsSelected, which changes
   * each edge's bends() items. The edge realizers' own flag is not touched. Both inner calls open
   * their own batch inside this one.
   */
  public void setAllSelected(boolean value) {
    beginBatch();
    setNodesSelected(this.nodeCursor(), value);
    setEdgesLabelsSelected(this.edgeCursor(), value);
    endBatch();
  }

  public boolean isEdgeSelected(Edge edge) {
    return getEdgeRealizer(edge).isSelected();
  }

  public boolean isLabelSelected(TextComponent label) {
    return label.isSelected();
  }

  public boolean isNodeSelected(Node node) {
    return getRealizer(node).isSelected();
  }

  public URL getImageUrl() {
    return this.imageUrl;
  }

  /**
   * Listeners receive the graph itself as the source, under the property name "URL".
   */
  public void setImageUrl(URL imageUrl) {
    URL old = getImageUrl();
    this.imageUrl = imageUrl;
    fireRealizerEvent(this, "URL", old, imageUrl);
  }

  public void addOverlay(Drawable drawable) {
    overlays.append(drawable);
  }

  public void removeOverlay(Drawable drawable) {
    overlays.remove(drawable);
  }

  public Cursor getOverlays() {
    return overlays.cursor();
  }

  public Cursor getInteractions() {
    return interactions.cursor();
  }

  /**
   * An explicit choice wins; otherwise the first registered interaction is returned, or null when
   * none is registered.
   */
  public CanvasHost getActiveInteraction() {
    if (activeInteraction != null) {
      return this.activeInteraction;
    }
    if (interactions.size() > 0) {
      return (CanvasHost)interactions.first();
    }
    return null;
  }

  public void setActiveInteraction(CanvasHost activeInteraction) {
    this.activeInteraction = activeInteraction;
  }

  public void addInteraction(CanvasHost interaction) {
    interactions.append(interaction);
  }

  /**
   * The comparison also matches the fallback first host, so the removed host can never remain the
   * active one.
   */
  public void removeInteraction(CanvasHost interaction) {
    if (getActiveInteraction() == interaction) {
      setActiveInteraction(null);
    }
    interactions.remove(interaction);
  }

  /**
   * Each registered host is refreshed in registration order.
   */
  public void updateInteractions() {
    for (Cursor i = interactions.cursor(); i.valid(); i.next()) {
      ((CanvasHost)i.object()).refresh();
    }
  }

  public void paintInteractions(double x, double y, double width, double height) {
    for (Cursor i = interactions.cursor(); i.valid(); i.next()) {
      ((CanvasHost)i.object()).repaintRegion(x, y, width, height);
    }
  }

  /**
   * Does nothing unless the active host is a GraphComponent; instanceof is false for null, so an
   * empty registry also returns early.
   */
  public void stopActiveInteraction() {
    if (!(getActiveInteraction() instanceof GraphComponent)) {
      return;
    }
    ((GraphComponent)getActiveInteraction()).fitContent();
  }

  /**
   * deleteSelection calls this with single-element cursors before editing an element's parts, and
   * fireStructureChange calls it with every node and edge.
   */
  public interface StructureListener {
    public void nodesChanged(GraphView graph, NodeCursor nodes);
    public void edgesChanged(GraphView graph, EdgeCursor edges);
  }

  public void setStructureListener(final StructureListener listener) {
    this.structureListener = listener;
  }

  public StructureListener getStructureListener() {
    return structureListener;
  }

  /**
   * Nodes are reported before edges; with no listener set, both calls do nothing.
   */
  public void fireStructureChange() {
    beginBatch();
    fireNodesChanged(nodeCursor());
    fireEdgesChanged(edgeCursor());
    endBatch();
  }

  public void fireEdgesChanged(EdgeCursor edges) {
    if (structureListener != null) {
      structureListener.edgesChanged(this, edges);
    }
  }

  public void fireNodesChanged(NodeCursor nodes) {
    if (structureListener != null) {
      structureListener.nodesChanged(this, nodes);
    }
  }

  public void addGraphListener(GraphListener listener) {
    graphListeners.add(listener);
  }

  public void removeGraphListener(GraphListener listener) {
    graphListeners.remove(listener);
  }

  /**
   * Iterates the live list: removing through this iterator removes the listener, and adding a
   * listener while iterating makes ArrayList's iterator throw ConcurrentModificationException.
   */
  public Iterator getGraphListeners() {
    return graphListeners.iterator();
  }

  /**
   * With no listeners no event object is built. The list is copied into an array first, so a
   * listener that adds or removes listeners during graphChanged does not disturb this loop.
   */
  public void fireGraphEvent(Object data) {
    if (graphListeners.isEmpty()) {
      return;
    }
    LabelChangeEvent lce = new LabelChangeEvent(this, data);
    GraphListener [] l = new GraphListener [graphListeners.size()];
    graphListeners.toArray(l);
    for (int i = 0; i < l.length; i++) {
      l[i].graphChanged(lce);
    }
  }

  public void addRealizerListener(LabelChangeListener listener) {
    realizerListeners.add(listener);
  }

  public void removeRealizerListener(LabelChangeListener listener) {
    realizerListeners.remove(listener);
  }

  public Iterator getRealizerListeners() {
    return realizerListeners.iterator();
  }

  /**
   * Same pattern as fireGraphEvent. Old and new values are not compared, so the event fires even
   * when they are equal.
   */
  public void fireRealizerEvent(Object source, String property, Object oldValue, Object newValue) {
    if (realizerListeners.isEmpty()) {
      return;
    }
    GraphEvent lce = new GraphEvent(this, source, property, oldValue, newValue);
    LabelChangeListener [] l = new LabelChangeListener [realizerListeners.size()];
    realizerListeners.toArray(l);
    for (int i = 0; i < l.length; i++) {
      l[i].onLabelChange(lce);
    }
  }

}
