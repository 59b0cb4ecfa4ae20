/*
 * Carries edge label specs through edge splitting in a hierarchic layout, then moves the label
 * dummy nodes clear of overlapping node label boxes. start reads an EdgeLabelSpec array per edge,
 * sorts it by placement into edgeBends, publishes the node-to-spec store under LABEL_REF_KEY and
 * registers with the context. splitLabelledEdges asks the layout helper to split each labelled
 * edge; edgeSplit then either binds specs to the new dummy nodes or redistributes the spec lists
 * over the segments, and edgesJoined merges them back. placeLabels shifts the dummy nodes and
 * writes their positions back into the specs, and release undoes everything start created.
 */
package app.graph.edgelabel;

import app.geom.Box2;
import app.geom.Point2;
import app.layout.EdgeLabelSpec;
import app.layout.LabelLayoutInfo;
import app.layout.LabelPlacementModel;
import app.layout.LayoutGraph;
import layout.hierarchic.AlgorithmContext;
import layout.hierarchic.Labelled;
import app.layout.hierarchic.LayoutStage;
import graph.layout.directed.NodeSize;
import app.layout.orthogonal.support.LabelPlacer;
import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.DataFactory;
import graph.transform.NumberUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class EdgeLabelPlacer implements LayoutStage {
  
  /**
   * Key under which the TypedStore holding the
   * edge label data of the nodes is registered
   * at the graph
   */
  public final static Object LABEL_REF_KEY =
    "EDGE_LABEL_REF";
  
  /**
   * Gap added on every side of a box by expandBounds, and kept between a moved label and the
   * nearest overlapping box.
   */
  private final static double MARGIN = 5;
  
  /**
   * Splits edges, reports edge directions and direction symbols, and is told when a node moves; it
   * must be set before splitLabelledEdges, edgeSplit in placing mode, or placeLabels.
   */
  protected LayoutContext layoutHelper;
  protected AlgorithmContext context;
  
  protected LayoutGraph graph;
  
  /**
   * Maps each edge to an ArrayList of its EdgeLabelSpecs in PortSideComparator order; lists are
   * handed on to segments on split and merged on join.
   */
  protected EdgeMap edgeBends;
  /**
   * Maps each label dummy node to the EdgeLabelSpec it stands for; positionEdgeLabels fills it and
   * placeLabels uses a non-null entry to pick the nodes to move.
   */
  protected TypedStore edgeInfos;
  
  /**
   * Label model of the first edge label layout found in start, or null if no labelled edge has
   * one.
   */
  protected LabelPlacementModel labelAnchor;
  
  /**
   * Optional per-edge NodeSize spans, supplied from outside; when the split edge has one,
   * positionEdgeLabels spreads it over the segments.
   */
  protected EdgeMap edgeSpans;
  
  /**
   * True only while splitLabelledEdges runs, so that edgeSplit binds specs to dummy nodes instead
   * of only redistributing lists.
   */
  protected boolean placing = false;
  
  /**
   * Unit to which each segment's share of a span is rounded down in positionEdgeLabels; it must
   * not be zero when a span is split.
   */
  protected int spacing;
  
  /**
   * Must run before the other methods, because it creates both maps and fetches the graph. An edge
   * whose provider value is null gets no list, and a non-null array gets a list sorted so that
   * specs with placement 1 come first, placement 2 last, and all others in between.
   */
  public void start(AlgorithmContext context,
    DataProvider dataProvider, int spacing) {
    
    boolean flag = LayoutContext.flag;
    
    this.context = context;
    this.spacing = spacing;
    
    // The context's graph must be a LayoutGraph, or the cast fails.
    graph = (LayoutGraph) context.getGraph();
    
    edgeBends = graph.createEdgeMap();
    edgeInfos = graph.createNodeMap();
    
    labelAnchor = null;
    
    // Other code can reach the node-to-spec store through this key until release removes it.
    graph.addDataProvider(LABEL_REF_KEY, edgeInfos);
    
    EdgeCursor ec = graph.edges();
    
    while (ec.valid()) {
      Edge e = ec.edge();
      
      EdgeLabelSpec[] boxes = (EdgeLabelSpec[]) dataProvider.get(e);
      
      if (flag) return;
      
      if (boxes != null) {
        ArrayList list =
          new ArrayList(boxes.length);
        for (int i = 0; i < boxes.length; i++) {
          list.add(boxes[i]);
          if (flag) break;
        }
        
        // positionEdgeLabels gives the i-th spec to the target of the i-th segment, so this order
        // decides which dummy node each label lands on.
        NumberUtil.sort(list,
          new PortSideComparator());
        
        edgeBends.set(e, list);
        
        // Only the first labelled edge that has a label layout sets the anchor; later edges leave
        // it unchanged.
        if (labelAnchor == null) {
        
          LabelLayoutInfo[] llis =
            graph.getEdgeLabelLayout((Object) e);
          
          if (llis != null && llis.length > 0) {
            labelAnchor = llis[0].getLabelModel();
          }
        }
      }
      ec.next();
      if (flag) break;
    }
    
    // The stage stays registered with the context until release removes it.
    context.addStage(this);
    
  }
  
  public void setEdgeSpans(EdgeMap edgeSpans) {
    this.edgeSpans = edgeSpans;
  }
  
  public void setLayoutHelper(
    LayoutContext layoutHelper) {
    this.layoutHelper = layoutHelper;
  }
  
  /**
   * Undoes start: it unregisters the store, disposes both maps and removes the stage; edgeSpans is
   * left alone since it came from outside.
   */
  public void release() {
    
    graph.removeDataProvider(LABEL_REF_KEY);
    
    graph.disposeEdgeMap(edgeBends);
    graph.disposeNodeMap(edgeInfos);
    
    context.removeStage(this);
  }
  
  /**
   * Hands every edge that carries label data, together
   * with its label count, to the layout helper while
   * placement mode is on
   */
  public void splitLabelledEdges() {
    
    boolean flag = LayoutContext.flag;
    
    placing = true;
    
    // The array is taken once, before any split, so splitting an edge does not change which edges
    // this loop visits.
    Edge[] edges = graph.getEdgeArray();
    
    for (int i = 0; i < edges.length; i++) {
      Edge e = edges[i];
      if (flag) break;
      
      if (!context.isIgnored(e)) {
        ArrayList list = (ArrayList) edgeBends.get(e);
        if (list != null) {
          int size = list.size();
          if (size != 0) {
            // positionEdgeLabels later reads segments[i] for every i below this count, so the
            // split must yield at least that many segments.
            layoutHelper.splitEdge(e, size);
          }
        }
      }
    }
    
    placing = false;
  }
  
  /**
   * Convenience method to expand bounds of
   * given box to include given point
   */
  private static Box2 expandBounds(
    Box2 bounds, Point2 pt) {
    
    // Expand bounds as necessary
    bounds = new Box2(
      bounds.getOriginX() - MARGIN,
      bounds.getOriginY() - MARGIN,
      bounds.getWidth() + 2 * MARGIN,
      bounds.getHeight() + 2 * MARGIN);
    
    // After the box grows by MARGIN on each side, the result is the smallest box covering both it
    // and the point. For example, box (10,10,20,20) and point (50,15) grow to (5,5,30,30), and
    // then maxX becomes 50, giving (5,5,45,30).
    double minX = Math.min(
      bounds.getOriginX(), pt.getX());
    double minY = Math.min(
      bounds.getOriginY(), pt.getY());
    double maxX = Math.max(
      bounds.getOriginX() + bounds.getWidth(), pt.getX());
    double maxY = Math.max(
      bounds.getOriginY() + bounds.getHeight(), pt.getY());
    
    return new Box2(
      minX, minY, maxX - minX, maxY - minY);
  }
  
  /**
   * Collects every node label box from labelPlacer into one list, then moves each label dummy node
   * in four passes. The passes are west-east ascending, east-west ascending, then both again in
   * descending order. Each move only ever brings a label nearer its edge's neighbour node, never
   * past its current spot, and stops short of overlapping boxes. A moved box is put back into the
   * list, so later labels avoid it. In a last step every spec gets its node's final location.
   */
  public void placeLabels(LabelPlacer labelPlacer) {
    
    boolean flag = LayoutContext.flag;
    
    ElementList westEast = new ElementList();
    ElementList eastWest = new ElementList();
    
    /* First pass - scan through the graph and
     * categorize all edge labels based on overall
     * flow direction.  Also build up a list of
     * all node label array bounds
     */
    ChainList nodeLabelArrays = new ChainList();
    
    // Maps a node to the list cell of its box in nodeLabelArrays, so the box can be unlinked and
    // replaced when the node moves; with several boxes for one node, only the last cell is kept.
    TypedStore labels = DataFactory.createStore();
    
    // Sort key per labelled node: X for west-east nodes and Y for east-west nodes, read by both
    // CoordinateComparators.
    TypedStore ys = DataFactory.createStore();
    
    NodeCursor nc = graph.nodes();
    
    while (nc.valid()) {
      
      Node3 n = nc.node();
      
      
      ChainList groups = labelPlacer
          .getLabelBoxes(graph, n);
      
      // Insert any edge label groups into
      // node label linked list
      Cursor2 gc = groups.newCursor();
      while (gc.valid()) {
        Object lBox = nodeLabelArrays
          .addLastNode((Box2) gc.current());
        labels.setObject(n, lBox);
        gc.next();
        if (flag) break;
      }
      
      if (flag) break;
      
      EdgeLabelSpec label = (EdgeLabelSpec) edgeInfos.getObject(n);
      if (label != null) {
        
        Edge outgoingEdge = n.firstOutEdge();
        
        // The first outgoing edge's direction decides the flow group, so a node carrying a spec is
        // expected to have an outgoing edge.
        if (layoutHelper.getDirection(outgoingEdge).isForward()) {
          // West-East Flow
          westEast.add(n);
          ys.setDouble(n, graph.getX(n));
          
          if (flag) {
          
            // East-West Flow
            eastWest.add(n);
            ys.setDouble(n, graph.getY(n));
          }
        } else {
          // East-West Flow
          eastWest.add(n);
          ys.setDouble(n, graph.getY(n));
        }
      }
      nc.next();
      if (flag) break;
    }
    
    // Sort coordinate ascending order
    CoordinateComparator cc =
      new CoordinateComparator(ys, false);
    
    // Building helper array for placement
    // First lay out westEast then eastWest
    
    westEast.sort(cc);
    
    // First pass, ascending X: labels are pushed left against the right side of a neighbour node.
    nc = westEast.cursor();
    
    boolean westEastLeft = false;
    
    while (nc.valid()) {
      
      Node3 n = nc.node();
      
      EdgeLabelSpec label =
        (EdgeLabelSpec) edgeInfos.getObject(n);
      
      // Only the low three bits of the placement count, and only the values 1 and 2 cause a move.
      int labelLoc = label.getPlacement() & 7;
      
      // When the first out edge is reversed, leftEdge is the in edge and rightEdge the out edge;
      // otherwise the roles swap, so the two always name different incident edges.
      westEastLeft = layoutHelper.isReversed(n.firstOutEdge());
      Edge leftEdge = westEastLeft ? n.firstInEdge() : n.firstOutEdge();
      Edge rightEdge;
      if (layoutHelper.isReversed(n.firstOutEdge())) {
        rightEdge = n.firstOutEdge();
      } else {
        rightEdge = n.firstInEdge();
      }
      
      // Placement 1 on a ">" edge: the bound is the right side of rightEdge's target. For example,
      // with that side at 100, overlapping boxes ending at 120 and a label at x=200, minX becomes
      // 125 and the label moves there; a label already at 110 would stay at 110.
      if (labelLoc == 1
        && layoutHelper.getDirectionSymbol(leftEdge).equals(
          ">")) {
        
        // The label's own box is unlinked first, so filterOverlapping does not count the label as
        // its own obstacle.
        Box2 labelBox = (Box2) nodeLabelArrays
          .unlinkNode((ListCell) labels
            .getObject(n));
        
        double minXDefault = graph.getX(rightEdge
          .target())
          + graph.getWidth(rightEdge.target());
        
        // Check obstacles and move
        Box2 obstacle = expandBounds(labelBox,
          graph.getEdgePoint(leftEdge));
        // The obstacle runs from the neighbour's right side to the right side of the expanded box,
        // keeping the label's expanded height.
        obstacle = new Box2(minXDefault,
          obstacle.getOriginY(), obstacle.getOriginX()
            + obstacle.getWidth() - minXDefault,
          obstacle.getHeight());
        
        // Filter out labels that do not overlap obstacle
        ChainList l = filterOverlapping(obstacle, nodeLabelArrays);
        
        double minX = minXDefault;
        Cursor2 lc = l.newCursor();
        while (lc.valid()) {
          Box2 cur = (Box2) lc.current();
          minX = Math.max(minX, cur.getOriginX()
            + cur.getWidth());
          lc.next();
          if (flag) break;
        }
        
        minX += MARGIN;
        
        // Taking the minimum means the label only moves left, never right of where it was.
        minX = Math.min(minX, labelBox
          .getOriginX());
        
        labelBox = new Box2(minX, labelBox
          .getOriginY(), labelBox.getWidth(), labelBox.getHeight());
        
        // The new cell replaces the old one, so a later pass can unlink this box again.
        labels.setObject(n, nodeLabelArrays.addLastNode(labelBox));
        
        // The dummy node is put at the box origin, so node and label positions stay equal.
        graph.setLocation(n, labelBox.getOrigin());
      }
      
      // Placement 2 on a "<" edge: the same leftward move, but bounded by the right side of
      // leftEdge's target.
      if (labelLoc == 2
        && layoutHelper.getDirectionSymbol(leftEdge).equals(
          "<")) {
        
        Box2 labelBox = (Box2) nodeLabelArrays
          .unlinkNode((ListCell) labels
            .getObject(n));
        
        double minXDefault = graph.getX(leftEdge
          .target())
          + graph.getWidth(leftEdge.target());
        
        // Check obstacles and move
        Box2 obstacle = expandBounds(labelBox,
          graph.getEdgePoint(leftEdge));
        
        obstacle = new Box2(minXDefault,
          obstacle.getOriginY(), obstacle.getOriginX()
            + obstacle.getWidth() - minXDefault,
          obstacle.getHeight());
        
        // Filter out labels that do not overlap obstacle
        ChainList l = filterOverlapping(obstacle, nodeLabelArrays);
        
        double minX = minXDefault;
        Cursor2 lc = l.newCursor();
        while (lc.valid()) {
          Box2 cur = (Box2) lc.current();
          minX = Math.max(minX, cur.getOriginX()
            + cur.getWidth());
          lc.next();
          if (flag) break;
        }
        
        minX += MARGIN;
        
        minX = Math.min(minX, labelBox
          .getOriginX());
        
        
        labelBox = new Box2(minX, labelBox
          .getOriginY(), labelBox.getWidth(), labelBox.getHeight());
        
        labels.setObject(n, nodeLabelArrays.addLastNode(labelBox));
        
        graph.setLocation(n, labelBox.getOrigin());
      }
      
      nc.next();
      if (flag) break;
      
    }
    
    // Second pass, ascending Y: east-west labels are pushed up against the bottom of a neighbour
    // node.
    eastWest.sort(cc);
    
    nc = eastWest.cursor();
    
    boolean eastWestLeft = false;
    
    while (nc.valid()) {
      
      Node3 n = nc.node();
      
      EdgeLabelSpec label =
        (EdgeLabelSpec) edgeInfos.getObject(n);
      
      int labelLoc = label.getPlacement() & 7;
      
      eastWestLeft = layoutHelper.isReversed(n.firstOutEdge());
      Edge leftEdge = eastWestLeft ? n.firstInEdge() : n.firstOutEdge();
      Edge rightEdge;
      if (layoutHelper.isReversed(n.firstOutEdge())) {
        rightEdge = n.firstOutEdge();
      } else {
        rightEdge = n.firstInEdge();
      }
      
      // Placement 2 on a "^" edge: the bound is the bottom of leftEdge's target, and minY only
      // ever moves the label upward.
      if (labelLoc == 2
        && layoutHelper.getDirectionSymbol(leftEdge).equals(
          "^")) {
        
        Box2 labelBox = (Box2) nodeLabelArrays
          .unlinkNode((ListCell) labels
            .getObject(n));
        
        double minYDefault = graph.getY(leftEdge
          .target())
          + graph.getHeight(leftEdge.target());
        
        // Check obstacles and move
        Box2 obstacle = expandBounds(labelBox,
          graph.getEdgePoint(leftEdge));
        
        // The obstacle runs from the neighbour's bottom to the bottom of the expanded box, keeping
        // the expanded width.
        obstacle = new Box2(obstacle
          .getOriginX(), minYDefault, obstacle
          .getWidth(), obstacle.getOriginY()
          + obstacle.getHeight() - minYDefault);
        
        // Filter out labels that do not overlap obstacle
        ChainList l = filterOverlapping(obstacle, nodeLabelArrays);
        
        double minY = minYDefault;
        Cursor2 lc = l.newCursor();
        while (lc.valid()) {
          Box2 cur = (Box2) lc.current();
          minY = Math.max(minY, cur
            .getOriginY()
            + cur.getHeight());
          lc.next();
          if (flag) break;
        }
        
        minY += MARGIN;
        
        minY = Math.min(minY, labelBox
          .getOriginY());
        
        labelBox = new Box2(labelBox.getOriginX(),
          minY, labelBox.getWidth(), labelBox.getHeight());
        
        labels.setObject(n, nodeLabelArrays
          .addLastNode(labelBox));
        
        graph.setLocation(n, labelBox.getOrigin());
      }
            
      // Placement 1 on a "_" edge: the same upward move, bounded by the bottom of rightEdge's
      // target.
      if (labelLoc == 1
        && layoutHelper.getDirectionSymbol(leftEdge).equals(
          "_")) {
        
        Box2 labelBox = (Box2) nodeLabelArrays
          .unlinkNode((ListCell) labels
            .getObject(n));
        
        double minYDefault = graph.getY(rightEdge
          .target())
          + graph.getHeight(rightEdge.target());
        
        // Check obstacles and move
        Box2 obstacle = expandBounds(labelBox,
          graph.getEdgePoint(leftEdge));
        
        obstacle = new Box2(obstacle
          .getOriginX(), minYDefault, obstacle
          .getWidth(), obstacle.getOriginY()
          + obstacle.getHeight() - minYDefault);
        
        // Filter out labels that do not overlap obstacle
        ChainList l = filterOverlapping(obstacle, nodeLabelArrays);
        
        double minY = minYDefault;
        Cursor2 lc = l.newCursor();
        while (lc.valid()) {
          Box2 cur = (Box2) lc.current();
          minY = Math.max(minY, cur
            .getOriginY()
            + cur.getHeight());
          lc.next();
          if (flag) break;
        }
        
        minY += MARGIN;
        
        minY = Math.min(minY, labelBox
          .getOriginY());
        
        labelBox = new Box2(labelBox.getOriginX(),
          minY, labelBox.getWidth(), labelBox.getHeight());
        
        labels.setObject(n, nodeLabelArrays
          .addLastNode(labelBox));
        
        graph.setLocation(n, labelBox.getOrigin());
      }
      
      nc.next();
      if (flag) break;
    }
    
    // Reverse order of sort
    CoordinateComparator reversed =
      new CoordinateComparator(ys, true);
    
    // The later passes sort in descending order and push labels right or down toward the left or
    // top side of a neighbour node.
    westEast.sort(reversed);
    
    nc = westEast.cursor();
    
    // Place westEast labels again, in descending order,
    // against the opposite side
    
    while (nc.valid()) {
      
      Node3 n = nc.node();
      
      EdgeLabelSpec label =
        (EdgeLabelSpec) edgeInfos.getObject(n);
      
      int labelLoc = label.getPlacement() & 7;
      
      eastWestLeft = layoutHelper.isReversed(n.firstOutEdge());
      Edge leftEdge = eastWestLeft ? n.firstInEdge() : n.firstOutEdge();
      Edge rightEdge;
      if (layoutHelper.isReversed(n.firstOutEdge())) {
        rightEdge = n.firstOutEdge();
      } else {
        rightEdge = n.firstInEdge();
      }
      
      // Placement 2 on a ">" edge: maxX starts at the left side of leftEdge's target, drops to the
      // leftmost overlapping box, then loses MARGIN and the label width. For example, a target at
      // 300, a box at 280, width 40 and a label at 100 give 280-5-40=235, so the label moves right
      // to 235.
      if (labelLoc == 2
        && layoutHelper.getDirectionSymbol(leftEdge).equals(
          ">")) {
        
        Box2 labelBox = (Box2) nodeLabelArrays
          .unlinkNode((ListCell) labels
            .getObject(n));
        
        double maxXDefault = graph.getX(leftEdge
          .target());
        
        // Check obstacles and move
        Box2 obstacle = expandBounds(labelBox,
          graph.getEdgePoint(leftEdge));
        
        double maxX = maxXDefault;
        // The obstacle runs from the expanded box's left side up to the neighbour's left side.
        obstacle = new Box2(obstacle
          .getOriginX(), obstacle
          .getOriginY(), maxXDefault
          - obstacle.getOriginX(), obstacle
          .getHeight());
        
        // Filter out labels that do not
        // overlap obstacle
        ChainList l =
          filterOverlapping(obstacle,
            nodeLabelArrays);
        
        Cursor2 lc = l.newCursor();
        while (lc.valid()) {
          Box2 cur = (Box2) lc.current();
          maxX = Math.min(maxX, cur
            .getOriginX());
          lc.next();
          if (flag) break;
        }
        
        maxX -= MARGIN;
        
        maxX = maxX - labelBox.getWidth();
        
        // Taking the maximum means the label only moves right, never left of where it was.
        maxX = Math.max(maxX, labelBox
          .getOriginX());
        
        labelBox = new Box2(maxX, labelBox
          .getOriginY(), labelBox.getWidth(), labelBox.getHeight());
        
        labels.setObject(n, nodeLabelArrays
          .addLastNode(labelBox));
        
        graph.setLocation(n, labelBox.getOrigin());
        
      }
      
      // Placement 1 on a "<" edge: the same rightward move, bounded by the left side of
      // rightEdge's target.
      if (labelLoc == 1
        && layoutHelper.getDirectionSymbol(leftEdge).equals(
          "<")) {
        
        Box2 labelBox = (Box2) nodeLabelArrays
          .unlinkNode((ListCell) labels
            .getObject(n));
        
        double maxXDefault = graph.getX(rightEdge
          .target());
        
        // Check obstacles and move
        Box2 obstacle = expandBounds(labelBox,
          graph.getEdgePoint(leftEdge));
        
        double maxX = maxXDefault;
        obstacle = new Box2(obstacle
          .getOriginX(), obstacle
          .getOriginY(), maxXDefault
          - obstacle.getOriginX(), obstacle
          .getHeight());
        
        // Filter out labels that do not
        // overlap obstacle
        ChainList l =
          filterOverlapping(obstacle,
            nodeLabelArrays);
        
        Cursor2 lc = l.newCursor();
        while (lc.valid()) {
          Box2 cur = (Box2) lc.current();
          maxX = Math.min(maxX, cur
            .getOriginX());
          lc.next();
          if (flag) break;
        }
        
        maxX -= MARGIN;
        
        maxX = maxX - labelBox.getWidth();
        
        maxX = Math.max(maxX, labelBox
          .getOriginX());
        
        labelBox = new Box2(maxX, labelBox
          .getOriginY(), labelBox.getWidth(), labelBox.getHeight());
        
        labels.setObject(n, nodeLabelArrays
          .addLastNode(labelBox));
        
        graph.setLocation(n, labelBox.getOrigin());
      }
      
      nc.next();
      if (flag) break;
    }
    
    // Last pass, descending Y: east-west labels are pushed down toward the top of a neighbour
    // node.
    eastWest.sort(reversed);
    
    nc = eastWest.cursor();
    
    // Place eastWest labels again, in descending order,
    // against the opposite side
    
    while (nc.valid()) {
      
      Node3 n = nc.node();
      
      EdgeLabelSpec label =
        (EdgeLabelSpec) edgeInfos.getObject(n);
      
      int labelLoc = label.getPlacement() & 7;
      
      eastWestLeft = layoutHelper.isReversed(n.firstOutEdge());
      Edge leftEdge = eastWestLeft ? n.firstInEdge() : n.firstOutEdge();
      Edge rightEdge;
      if (layoutHelper.isReversed(n.firstOutEdge())) {
        rightEdge = n.firstOutEdge();
      } else {
        rightEdge = n.firstInEdge();
      }
      
      // Placement 1 on a "^" edge: maxY is the top of rightEdge's target or of the highest
      // overlapping box, minus MARGIN and the label height, and it never goes above the current Y.
      if (labelLoc == 1
        && layoutHelper.getDirectionSymbol(leftEdge).equals(
          "^")) {
        
        Box2 labelBox = (Box2) nodeLabelArrays
          .unlinkNode((ListCell) labels
            .getObject(n));
        
        double maxYDefault = graph.getY(rightEdge
          .target());
        
        // Check obstacles and move
        Box2 obstacle = expandBounds(labelBox,
          graph.getEdgePoint(leftEdge));
        
        double maxY = maxYDefault;
        // The obstacle runs from the expanded box's top down to the neighbour's top.
        obstacle = new Box2(obstacle
          .getOriginX(), obstacle
          .getOriginY(), obstacle
          .getWidth(), maxYDefault
          - obstacle.getOriginY());
        
        // Filter out labels that do not
        // overlap obstacle
        ChainList l =
          filterOverlapping(obstacle,
            nodeLabelArrays);
        
        Cursor2 lc = l.newCursor();
        while (lc.valid()) {
          Box2 cur = (Box2) lc.current();
          maxY = Math.min(maxY, cur
            .getOriginY());
          lc.next();
          if (flag) break;
        }
        
        maxY -= MARGIN;
        
        maxY = maxY - labelBox.getHeight();
        
        maxY = Math.max(maxY, labelBox
          .getOriginY());
        
        labelBox = new Box2(labelBox.getOriginX(),
          maxY, labelBox.getWidth(), labelBox.getHeight());
        
        labels.setObject(n, nodeLabelArrays
          .addLastNode(labelBox));
        
        graph.setLocation(n, labelBox.getOrigin());
      }
      
      // Placement 2 on a "_" edge: the same downward move, bounded by the top of leftEdge's
      // target.
      if (labelLoc == 2
        && layoutHelper.getDirectionSymbol(leftEdge).equals(
          "_")) {
        
        Box2 labelBox = (Box2) nodeLabelArrays
          .unlinkNode((ListCell) labels
            .getObject(n));
        
        double maxYDefault = graph.getY(leftEdge
          .target());
        
        // Check obstacles and move
        Box2 obstacle = expandBounds(labelBox,
          graph.getEdgePoint(leftEdge));
        
        double maxY = maxYDefault;
        obstacle = new Box2(obstacle
          .getOriginX(), obstacle
          .getOriginY(), obstacle
          .getWidth(), maxYDefault
          - obstacle.getOriginY());
        
        // Filter out labels that do not
        // overlap obstacle
        ChainList l =
          filterOverlapping(obstacle,
            nodeLabelArrays);
        
        Cursor2 lc = l.newCursor();
        while (lc.valid()) {
          Box2 cur = (Box2) lc.current();
          maxY = Math.min(maxY, cur
            .getOriginY());
          lc.next();
          if (flag) break;
        }
        
        maxY -= MARGIN;
        
        maxY = maxY - labelBox.getHeight();
        
        maxY = Math.max(maxY, labelBox
          .getOriginY());
        
        labelBox = new Box2(labelBox.getOriginX(),
          maxY, labelBox.getWidth(), labelBox.getHeight());
        
        labels.setObject(n, nodeLabelArrays
          .addLastNode(labelBox));
        
        graph.setLocation(n, labelBox.getOrigin());
      }
      
      nc.next();
      if (flag) break;
    }
    
    // Every node with a spec, moved or not, gets its location copied into the spec, and the helper
    // is told it moved.
    nc = graph.nodes();
    while (nc.valid()) {
      Node3 n = nc.node();
      
      EdgeLabelSpec label =
        (EdgeLabelSpec) edgeInfos.getObject(n);
      
      if (label != null) {
        label.setLocation(graph.getX(n), graph.getY(n));
        layoutHelper.nodeMoved(n);
      }
      
      nc.next();
      if (flag) break;
    }
  }
  
  /**
   * Returns a new list of the boxes in fullList that intersect, contain or lie inside the
   * obstacle; fullList itself is not changed. An empty result leaves the callers at their default
   * bound.
   */
  private ChainList filterOverlapping(
    Box2 obstacle, ChainList fullList) {
    
    
    boolean flag = LayoutContext.flag;
    
    ChainList result = new ChainList();
    
    Cursor2 lc = fullList.newCursor();
    while (lc.valid()) {
      Box2 cur = (Box2) lc.current();
      if (Box2.intersects(cur, obstacle)
        || cur.containsRectangle(obstacle)
        || obstacle.containsRectangle(cur)) {
        
        result.add(cur);
      }
      lc.next();
      if (flag) break;
    }
    
    return result;
  }
  
  /**
   * In placing mode the specs are bound to dummy nodes and the method returns; otherwise the spec
   * list is only spread over the segments.
   */
  public void edgeSplit(Edge edge, Edge[] segments) {
    if (placing) {
      positionEdgeLabels(edge, segments);
      
      if (!LayoutContext.flag) return;
    }
    
    splitEdgeLabels(edge, segments);
  }
  
  /**
   * Distributes the label data of the given edge over
   * its segments according to the placement flags of
   * each label
   */
  public void splitEdgeLabels(
    Edge edge, Edge[] segments) {
    
    boolean flag = LayoutContext.flag;
    
    ArrayList labels =
      (ArrayList) edgeBends.get(edge);
    
    
    // Edges without labels leave the segments without lists.
    if (labels == null || labels.isEmpty()) {
      return;
    }
    
    // With fewer than two segments there is nothing to spread, so the list stays on the original
    // edge only.
    if (segments.length < 2) {
      return;
    }
    
    // Split edge labels into lists, using
    // placement flags to guide split
    
    ArrayList firstSet = new ArrayList();
    ArrayList secondSet = new ArrayList();
    ArrayList specialSpotSet = new ArrayList();
    
    Iterator li = labels.iterator();
    while (li.hasNext()) {
      EdgeLabelSpec cur = (EdgeLabelSpec) li.next();
      // Specs with placement 1 go to the first set, those with placement 2 to the special set, and
      // all others to the second set.
      int curPort = (cur.getPlacement() & 7);
      if (curPort == 1) {
        firstSet.add(cur);
        if (!flag) continue;
      }
      if (curPort == 2) {
        specialSpotSet.add(cur);
        if (!flag) continue;
      }
      secondSet.add(cur);
      if (flag) break;
    }
    
    // With exactly two segments, the first takes the placement-1 specs and the second takes the
    // rest, followed by the placement-2 specs.
    if (segments.length == 2) {
      edgeBends.set(segments[0], firstSet);
      secondSet.addAll(specialSpotSet);
      edgeBends.set(segments[1], secondSet);
      return;
    }
    
    // With three or more segments, the first, middle and last segments each get one set, and the
    // others get none. For example, 3 or 4 segments put the middle at index 1, and 5 segments put
    // it at index 2, so it never equals index 0 or the last index.
    Edge firstSegment = segments[0];
    Edge lastSegment =
      segments[segments.length - 1];
    
    // Index : (n + 1) / 2 - 1
    Edge middleSegment =
      segments[(segments.length + 1) / 2 - 1];
    
    edgeBends.set(firstSegment, firstSet);
    edgeBends.set(lastSegment, specialSpotSet);
    edgeBends.set(middleSegment, secondSet);
  }
  
  /**
   * Width and height are zero, so reading this span in positionEdgeLabels gives max(0, depth),
   * which is just the depth.
   */
  private static NodeSize createSpan(double depth) {
    NodeSize result = new NodeSize();
    result.setWidth(0);
    result.setHeight(0);
    result.setDepth(depth);
    
    return result;
  }
  
  /**
   * Assigns the label data of the edge to the dummy
   * nodes of its segments.  If a span is known for the
   * edge, it is distributed over the segments first
   */
  public void positionEdgeLabels(
    Edge edge, Edge[] segments) {
    
    boolean flag = LayoutContext.flag;
    
    // The list must be non-null, since bends.size() is read below; edges split by
    // splitLabelledEdges always have a non-empty list.
    ArrayList bends =
      (ArrayList) edgeBends.get(edge);
    
    int i = 0;
    
    if (edgeSpans != null
      && edgeSpans.get(edge) != null) {
      
      NodeSize span =
        (NodeSize) edgeSpans.get(edge);
      
      // Sum of the label extents along the edge
      int anchorSum = 0;
      
      // Along a horizontal direction the label height counts as its extent, and otherwise its
      // width.
      boolean horizontal =
        layoutHelper.getDirection(edge).isHorizontal();
      
      for (i = 0; i < bends.size(); i++) {
        EdgeLabelSpec bend = (EdgeLabelSpec) bends.get(i);
        anchorSum += (int) Math
          .floor(horizontal ? bend.getHeight()
            : bend.getWidth());
        if (flag) break;
      }
      
      // The span length is the larger of width plus height and the depth, rounded up.
      int endSum = (int) Math.ceil(Math.max(span
        .getWidth()
        + span.getHeight(), span.getDepth()));
      
      // Split the span over the segments; the first
      // segment also takes the remainder
      if (endSum > anchorSum) {
        
        // For example, endSum 100, anchorSum 40, spacing 10 and 2 specs give delta 60 and a
        // divisor of 30, so adjDelta is 20; excess is 100-20*3=40, so the first segment gets depth
        // 60 and every other segment gets 20.
        int delta = endSum - anchorSum;
        
        // Share per segment, a multiple of the spacing
        int adjDelta =
          spacing
            * (int) Math
              .floor(delta
                / ((bends.size() + 1) * spacing));
        
        int excess =
          endSum
            - (adjDelta * (bends.size() + 1));
        
        // Every segment gets a new span, and only the first also carries the remainder.
        for (int k = 0; k < segments.length; k++) {
          int excessTmp =
            k == 0 ? adjDelta + excess
              : adjDelta;
          edgeSpans.set(segments[k],
            createSpan(excessTmp));
          if (flag) break;
        }
      }
    }
    // The i-th spec goes to the target of the i-th segment; that dummy node takes the label's
    // width and height, so the layout reserves room for the label.
    for (i = 0; i < bends.size(); i++) {
      Node3 knot =
        segments[i].target();
      
      // Mark this dummy node for special handling
      context.markSpecial(knot);
      
      EdgeLabelSpec bend = (EdgeLabelSpec) bends.get(i);
      edgeInfos.setObject(knot, bend);
      
      graph.setSize(knot, bend.getWidth(), bend.getHeight());
      if (flag) break;
    }
  }
  
  /**
   * Appends the lists of the segments, in segment order, to the first non-null one, which is
   * changed in place and stored for the joined edge. If no segment has a list, the edge is mapped
   * to null.
   */
  public void edgesJoined(Edge[] segments, Edge edge) {
    ArrayList master = null;
    
    boolean flag = LayoutContext.flag;
    
    for (int i = 0; i < segments.length; i++) {
      
      ArrayList cur =
        (ArrayList) edgeBends.get(segments[i]);
      if (flag) return;
      
      if (cur != null) {
        if (master == null) {
          master = cur;
          if (flag) master.addAll(cur);
        } else {
          master.addAll(cur);
        }
      }
      if (flag) break;
    }
    
    edgeBends.set(edge, master);
  }
  
  /**
   * No work is needed before or after an edge change.
   */
  public void beforeEdgeChange(Edge edge,
    Labelled[] labels, Labelled[] nodes) {
  }
  
  public void afterEdgeChange(Edge edge,
    Labelled[] labels, Labelled[] nodes) {
  }
  
}
