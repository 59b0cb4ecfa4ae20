/*
 * Rubber-band selection in a GraphView: given a rectangle, it selects or deselects nodes, edges,
 * bends, labels and node ports. refreshArea wraps the work in one view update batch. By default
 * the area alone decides what becomes selected. When moving is set, the tool first scans the
 * current selection into a bit set of item kinds (collectFlags), reduces it to kinds that may be
 * selected together (normalizeFlags), and applies the rectangle only to those kinds
 * (selectByFlags). Per-item selection state is read and written through the protected hooks at the
 * end.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.B.I.layout.EdgeReconnector;
import com.welneria.obf.diagram.graph.Edge;
import com.welneria.obf.diagram.graph.EdgeCursor;
import com.welneria.obf.diagram.graph.Node2;
import com.welneria.obf.diagram.graph.NodeCursor;
import com.welneria.obf.diagram.geom.Box2;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

public class SelectTool2 extends AbstractTool {
  /**
   * Bits for kinds of selected item; by the code, FLAG_LINK marks a node, FLAG_NODE an edge,
   * FLAG_PORT a bend, FLAG_SEGMENT a node label, FLAG_LABEL an edge label and FLAG_END a node
   * port.
   */
  public static final int FLAG_LINK = 1 << 0;
  public static final int FLAG_NODE  = 1 << 1;
  public static final int FLAG_PORT  = 1 << 3;
  public static final int FLAG_SEGMENT = 1 << 4;
  public static final int FLAG_LABEL = 1 << 5;
  public static final int FLAG_END = 1 << 6;
  
  /**
   * LOW_MASK is 9 (nodes and bends) and HIGH_MASK is 48 (node and edge labels); normalizeFlags
   * collapses a selection toward these groups.
   */
  private static final int LOW_MASK = FLAG_LINK | FLAG_PORT;
  private static final int HIGH_MASK = FLAG_SEGMENT | FLAG_LABEL;
  
  /**
   * Switches refreshObjects to the flag path, which limits the rectangle to the kinds of item
   * already selected.
   */
  private boolean moving;
  /**
   * Read only by normalizeFlags, where it keeps mixed kinds instead of reducing them to one group.
   */
  private boolean copying;

  public SelectTool2(EditorContext2 editor) {
    super(editor);
  }

  public SelectTool2() {
    super();
  }
    
  public boolean getMoving() {
    return moving;
  }
  
  public void setMoving(boolean moving) {
    this.moving = moving;
  }
  
  public boolean getCopying() {
    return copying;
  }
  
  public void setCopying(boolean copying) {
    this.copying = copying;
  }

  /**
   * The finally block ensures endUpdate runs even if selecting throws, so no batch stays open;
   * updateInteractions runs only after the batch closes normally.
   */
  protected void refreshArea(Rectangle area, boolean additive) {
    GraphView view = getView();
    view.beginUpdate();
    try {
      refreshObjects(view, area, additive);
    }
    finally {
      view.endUpdate();
    }
    view.updateInteractions();
  }
  
  /**
   * Each branch ends the method unless NodeRealizer.ENABLED is set. Without additive, the old
   * selection is cleared and nodes and bends in the area are selected; with additive, an existing
   * edge selection makes the rectangle add edges, otherwise it adds nodes and bends.
   */
  private void refreshObjects(GraphView view, Rectangle area, boolean additive) {
    boolean updatePointer = NodeRealizer.ENABLED;
    if (getMoving()) {
      int flags = collectFlags(view);
      flags = normalizeFlags(flags);
      selectByFlags(view, flags, area, additive);
      if (!updatePointer) return;            
    }
    if (!additive) {
      clearSelectionState(view);
      selectEdgesAndLabelsIn(area);
      if (!updatePointer) return;
    }
    if (view.getSelectedEdges().valid()) {
      selectNodesIn(area);
      if (!updatePointer) return;
    }
    selectEdgesAndLabelsIn(area);
  }
  
  /**
   * Selects nodes whose realizer passes isEdgeInside, through setEdgeSelected, then bends from
   * edgeLabelCursor that intersect the area.
   */
  void selectEdgesAndLabelsIn(Rectangle2D area) {
    boolean updatePointer = NodeRealizer.ENABLED;
    GraphView view = getView();
    NodeCursor nodes = view.nodeCursor();
    while (nodes.valid()) {
      Node2 node = nodes.node();
      if (isEdgeInside(node, area)) {
        setEdgeSelected(view, node, true);
      }
      nodes.next();
      if (updatePointer) break;
    }
    BendIterator bends = view.edgeLabelCursor();
    while (bends.valid()) {
      Bend bend = bends.bend();
      if (isLabelInside(bend, area)) {
        setLabelSelected(view, bend, true);
      }
      bends.next();
      if (updatePointer) break;
    }
  }
  
  /**
   * Selects edges whose realizer intersects the area; nothing is deselected here.
   */
  void selectNodesIn(Rectangle2D area) {
    boolean updatePointer = NodeRealizer.ENABLED;
    GraphView view = getView();
    EdgeCursor edges = view.edgeCursor();
    while (edges.valid()) {
      Edge edge = edges.edge();
      if (isNodeInside(edge, area)) {
        setNodeSelected(view, edge, true);
      }
      edges.next();
      if (updatePointer) break;
    }
  }
  
  /**
   * Nodes reported editable by the view's EdgeReconnector must lie wholly inside the area, while
   * others, or any node when forView gives null, need only intersect it. A 20x20 node at (0,0)
   * against area (10,10,50,50) overlaps but is not contained, so it is selected only when not
   * editable.
   */
  protected boolean isEdgeInside(Node2 node, Rectangle2D area) {
    GraphView view = getView();
    NodeRealizer realizer = getView().getRealizer(node);
    EdgeReconnector reconnector = EdgeReconnector.forView(view);
    if (reconnector != null && reconnector.isNodeEditable(node)) {
      return area.contains(realizer.getX(), realizer.getY(), 
        realizer.getWidth(), realizer.getHeight());
    }
    else {
      return realizer.intersects(area.getX(), 
        area.getY(), area.getWidth(), area.getHeight());
    }
  }
  
  protected boolean isNodeInside(Edge edge, Rectangle2D area) {
    return getView().getEdgeRealizer(edge).intersects(area, false);
  }
  
  protected boolean isLabelInside(Bend bend, Rectangle2D area) {
    return bend.intersects(area.getX(), area.getY(), area.getWidth(), area.getHeight());
  }
  
  protected boolean isPortInside(TextComponent text, Rectangle2D area) {
    return isCenterInside(text.getTextBounds(), area);
  }
  
  protected boolean isSegmentInside(NodePort port, Rectangle2D area) {
    return isCenterInside(port.getBoundsModel(), area);
  }
  
  /**
   * Tests the box centre against the area, edges included: box (10,20,40,10) has centre (30,25),
   * inside area (0,0,30,30) because 30 <= 0+30.
   */
  private boolean isCenterInside(Box2 box, Rectangle2D area) {
    double x = box.getX() + box.getWidth() * 0.5;
    double y = box.getY() + box.getHeight() * 0.5;
    return area.getX() <= x && x <= (area.getX() + area.getWidth()) && 
           area.getY() <= y && y <= (area.getY() + area.getHeight());
  }
  
  protected int normalizeFlags(int flags) {
    boolean updatePointer = NodeRealizer.ENABLED;
    // With copying, an empty set or one holding only node and bend bits becomes 9; any other mix
    // is kept, so 1 becomes 9 but 3 stays 3.
    if (getCopying()) {
      if (flags == 0) {
        flags = FLAG_LINK | FLAG_PORT;
        if (!updatePointer) return flags;
      }
      if ((flags & (LOW_MASK)) == flags) {
        flags = FLAG_LINK | FLAG_PORT;
      }
      return flags;
    }
        
    // Without copying: a selected edge wins outright (2); otherwise a node or bend bit gives 9
    // (cut to its lowest bit if NodeRealizer.ENABLED); otherwise only the lowest bit stays, and a
    // label bit widens to 48. So 96 gives 32 then 48, while 64 stays 64.
    if (flags == 0) {
      flags = FLAG_LINK | FLAG_PORT;
    }
    if ((flags & FLAG_NODE) == FLAG_NODE) {
      flags = FLAG_NODE;
    }
    else if ((flags & (LOW_MASK)) != 0) {
      flags = (FLAG_LINK | FLAG_PORT);
      if (updatePointer) flags = lowestBit(flags);
    }
    else {
      flags = lowestBit(flags);
    }
    if ((flags & HIGH_MASK) != 0) {
      flags = HIGH_MASK;
    }
    return flags;
  }
  
  /**
   * Two's complement isolates the least significant set bit: 96 & -96 is 32, and 0 gives 0.
   */
  private static int lowestBit(int n) {
    return n & -n;
  }
  
  /**
   * ORs the kinds found selected on nodes (edgeFlags) and on edges (nodeFlags); 0 means none of
   * these kinds is selected.
   */
  protected int collectFlags(GraphView view) {
    boolean updatePointer = NodeRealizer.ENABLED;
    int flags = 0;
    NodeCursor nodes = view.nodeCursor();
    while (nodes.valid()) {
      flags |= edgeFlags(view, nodes.node());
      nodes.next();
      if (updatePointer) break;
    }
    EdgeCursor edges = view.edgeCursor();
    while (edges.valid()) {
      Edge edge = edges.edge();
      flags |= nodeFlags(view, edge);
      if (updatePointer) return flags;
      edges.next();
      if (updatePointer) break;
    }
    return flags;
  }
  
  /**
   * Reports FLAG_NODE for a selected edge, FLAG_LABEL for a selected label of it and FLAG_PORT for
   * a selected bend of it.
   */
  protected int nodeFlags(GraphView view, Edge edge) {
    boolean updatePointer = NodeRealizer.ENABLED;
    int result = 0;
    if (isNodeSelected(view, edge)) {
      result |= FLAG_NODE;
    }
    
    AbstractEdge realizer = view.getEdgeRealizer(edge);
    if ((result & FLAG_LABEL) != FLAG_LABEL && realizer.getLabelCount() > 0) {
      for (int i = 0, sz = realizer.getLabelCount(); i < sz; i++) {
        boolean tf = isPortSelected(view, realizer.getLabel(i));
        if (updatePointer) break;
        if (tf) {
          result |= FLAG_LABEL;
          if (!updatePointer) break;
        }
      }
    }
    
    if ((result & FLAG_PORT) != FLAG_PORT && realizer.getBendCount() > 0) {
      for (BendIterator it = realizer.getBends(); it.valid(); it.next()) {
        boolean tf = isLabelSelected(view, it.bend());
        if (updatePointer) return tf ? 1 : 0;
        if (tf) {
          result |= FLAG_PORT;
          if (!updatePointer) break;
        }
      }
    }
    return result;
  }
  
  /**
   * Reports FLAG_LINK for a selected node, FLAG_SEGMENT for a selected node label and FLAG_END
   * once any of its ports is selected, which ends the port scan.
   */
  protected int edgeFlags(GraphView view, Node2 node) {
    boolean updatePointer = NodeRealizer.ENABLED;
    int result = 0;
    if (isEdgeSelected(view, node)) {
      result |= FLAG_LINK;
    }
    
    NodeRealizer realizer = view.getRealizer(node);
    if ((result & FLAG_SEGMENT) != FLAG_SEGMENT && realizer.getLabelCount() > 0) {
      for (int i = 0, sz = realizer.getLabelCount(); i < sz; i++) {
        boolean tf = isPortSelected(view, realizer.getLabel(i));
        if (updatePointer) break;
        if (tf) {
          result |= FLAG_SEGMENT;
          if (!updatePointer) break;
        }
      }
    }
    
    if ((result & FLAG_END) != FLAG_END && realizer.getPortCount() > 0) {
      for (Iterator it = realizer.getPorts(); it.hasNext(); ) {
        if (isSegmentSelected(view, (NodePort)it.next())) {
          result |= FLAG_END;
          break;
        }
      }
    }
    return result;
  }
  
  /**
   * Visits nodes and then edges, leaving it to the per-item methods to decide from the flags which
   * parts the area touches.
   */
  protected void selectByFlags(GraphView view, int flags, Rectangle area, boolean additive) {
    boolean updatePointer = NodeRealizer.ENABLED;
    NodeCursor nodes = view.nodeCursor();
    while (nodes.valid()) {
      Node2 node = nodes.node();
      applyEdgeFlags(view, node, flags, area, additive);
      nodes.next();
      if (updatePointer) break;
    }
    EdgeCursor edges = view.edgeCursor();
    while (edges.valid()) {
      Edge edge = edges.edge();
      applyNodeFlags(view, edge, flags, area, additive);
      edges.next();
      if (updatePointer) break;
    }
  }
  /**
   * For each kind enabled in flags, parts inside the area are selected and parts outside are
   * deselected only when additive is false, so an additive drag never drops existing selection.
   */
  protected void applyNodeFlags(GraphView view, Edge edge, int flags, 
    Rectangle area, boolean additive) {
    boolean updatePointer = NodeRealizer.ENABLED;
    boolean deselect = !additive;
    boolean nodeFlag = (flags & FLAG_NODE) == FLAG_NODE;
    boolean labelFlag = (flags & FLAG_LABEL) == FLAG_LABEL;
    boolean portFlag = (flags & FLAG_PORT) == FLAG_PORT;
    if (nodeFlag) {
      select: {
        if (isNodeInside(edge, area)) {
          setNodeSelected(view, edge, true);
          if (!updatePointer) break select;
        }
        if (deselect) {
          setNodeSelected(view, edge, false);
        }
      }
    }
    AbstractEdge realizer = view.getEdgeRealizer(edge);
    if (labelFlag) {
      if (realizer.getLabelCount() > 0) {
        for (int i = 0, sz = realizer.getLabelCount(); i < sz; i++) {
          EdgeLabel label = realizer.getLabel(i);
          if (isPortInside(label, area)) {
            setPortSelected(view, label, true);
            if (!updatePointer) continue;
          }
          if (deselect) {
            setPortSelected(view, label, false);
          }
        }
      }
    }
    if (portFlag) {
      if (realizer.getBendCount() > 0) {
        for (BendIterator it = realizer.getBends(); it.valid(); it.next()) {
          Bend bend = it.bend();
          if (isLabelInside(bend, area)) {
            setLabelSelected(view, bend, true);
            if (!updatePointer) continue;
          }
          if (deselect) {
            setLabelSelected(view, bend, false);
          }
        }
      }
    }
  }
  /**
   * Node counterpart of applyNodeFlags: FLAG_LINK governs the node, FLAG_SEGMENT its labels and
   * FLAG_END its ports, under the same rule.
   */
  protected void applyEdgeFlags(GraphView view, Node2 node, int flags, Rectangle area, boolean additive) {
    boolean updatePointer = NodeRealizer.ENABLED;
    boolean deselect = !additive;
    boolean nodeFlag = (flags & FLAG_LINK) == FLAG_LINK;
    boolean labelFlag = (flags & FLAG_SEGMENT) == FLAG_SEGMENT;
    boolean segmentFlag = (flags & FLAG_END) == FLAG_END;
    if (nodeFlag) {
      select: {
        if (isEdgeInside(node, area)) {
          setEdgeSelected(view, node, true);
          if (!updatePointer) break select;
        }
        if (deselect) {
          setEdgeSelected(view, node, false);
        }
      }
    }
    NodeRealizer realizer = view.getRealizer(node);
    if (labelFlag) {
      if (realizer.getLabelCount() > 0) {
        for (int i = 0, sz = realizer.getLabelCount(); i < sz; i++) {
          Label label = realizer.getLabel(i);
          if (isPortInside(label, area)) {
            setPortSelected(view, label, true);
            if (!updatePointer) continue;
          }
          if (deselect) {
            setPortSelected(view, label, false);
          }
        }
      }
    }
    if (segmentFlag) {
      if (realizer.getPortCount() > 0) {
        for (Iterator it = realizer.getPorts(); it.hasNext(); ) {
          NodePort port = (NodePort)it.next();
          if (isSegmentInside(port, area)) {
            setSegmentSelected(view, port, true);
            if (!updatePointer) continue;
          }
          if (deselect) {
            setSegmentSelected(view, port, false);
            if (updatePointer) break;
          }
        }
      }
    }
  }
  /**
   * Called only on the non-additive default path; the flag path deselects item by item instead.
   */
  protected void clearSelectionState(GraphView view) {
    view.unselectAll();
  }
  /**
   * Hook names are crossed with what they act on: this one selects a node by marking its subtree
   * through SelectionTool, or unmarks it when tf is false; setNodeSelected acts on an edge,
   * setLabelSelected on a bend and setPortSelected on a text label, and the is...Selected readers
   * pair up the same way.
   */
  protected void setEdgeSelected(GraphView view, Node2 node, boolean tf) {
    if (tf) {
      SelectionTool.markNodeSubtree(view, node);
      if (!NodeRealizer.ENABLED) return;
    }
    SelectionTool.unmarkNodeSubtree(view, node);
  }
  protected void setLabelSelected(GraphView view, Bend bend, boolean tf) {
    bend.setSelected(tf);
  }
  protected void setNodeSelected(GraphView view, Edge edge, boolean tf) {
    view.setEdgeSelected(edge, tf);
  }
  protected void setPortSelected(GraphView view, TextComponent text, boolean tf) {
    view.setLabelSelected(text, tf);
  }
  protected void setSegmentSelected(GraphView view, NodePort port, boolean tf) {
    port.setSelected(tf);
  }
  
  /**
   * Bends and ports hold their own selected state; edges, labels and nodes are queried from the
   * view.
   */
  protected boolean isLabelSelected(GraphView view, Bend bend) {
    return bend.isSelected();
  }
  
  protected boolean isPortSelected(GraphView view, TextComponent text) {
    return view.isLabelSelected(text);
  }
  
  protected boolean isNodeSelected(GraphView view, Edge edge) {
    return view.isEdgeSelected(edge);
  }
  
  protected boolean isEdgeSelected(GraphView view, Node2 node) {
    return view.isNodeSelected(node);
  }
  
  protected boolean isSegmentSelected(GraphView view, NodePort port) {
    return port.isSelected();
  }
}
