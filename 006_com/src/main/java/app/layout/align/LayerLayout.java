package app.layout.align;

import app.layout.AbstractGroupLayouter;
import app.layout.LayoutGraph;
import app.layout.Layouter;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import app.geom.Box2;
import app.geom.Point2;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * A group layouter that splits the graph into layers derived from its group
 * hierarchy and lays out one layer after another with the core layouter.
 * The representative group of each layer is enlarged so that its center lies
 * on a multiple of the grid size. The last layer is not moved; all other layers
 * are placed again afterwards, with offsets snapped to the grid if the grid
 * size is positive.
  */
public class LayerLayout extends AbstractGroupLayouter {
  // group information of the graph being laid out
  private GroupHelper context;
  // computes the bounds of the representative group of a layer
  private GroupBoundsProvider boundsProvider = new AlignedBoundsPlacer();
  /**
   * Creates a new instance.
   */
  public LayerLayout() {
  }
  /**
   * Creates a new instance that uses the designated {@link Layouter} as core 
   * layouter for each layer.
   * @param coreLayouter the layouter for a single layer
   */
  public LayerLayout(Layouter coreLayouter) {
    super(coreLayouter);
  }
  public boolean accepts(LayoutGraph aGraph) {
    return super.accepts(aGraph);
  }
  /**
   * Every node starts at -1 so that assignLevel only labels nodes that no earlier level has
   * claimed; a node therefore keeps the first level that reaches it.
   */
  protected int countLayers(LayoutGraph graph, TypedStore typedLevels) {
    // label all nodes with -1 
    ElementList sources = context.collectSources(context.newList());
    sources.reset();
    for (NodeCursor nc=graph.nodes(); nc.valid(); nc.advance())
      typedLevels.setInt(nc.node(),-1);
    int levelIndex = 0, sourceCount = 0;
    for (NodeCursor nc=sources.cursor(); nc.valid(); nc.advance()) {
      Node3 node = nc.node();
      // Only groups without child nodes and without parent edges start a level of their own; all
      // other sources wait for the remainder level.
      if (context.isGroup(node) && context.childNodes(node).isEmpty() &&
          context.parentEdges(node).isEmpty()) {
        sourceCount = assignLevel(graph, node, typedLevels, levelIndex);
        // A root that labels nothing adds no level, so level indices stay contiguous and fit the
        // arrays sized by the returned count.
        if (sourceCount > 0) levelIndex++;
      }
    }
    // at the end, we always have one more level for all nodes that are still unlabeled
    int unsetRemainder = assignLevel(graph, null, typedLevels, levelIndex);
    if (unsetRemainder > 0) levelIndex++;
    return levelIndex;
  }
  /**
   * Labels every unlabeled node below root with itsLevel and descends into groups, returning how
   * many nodes were labeled; nodes that already carry a level are neither counted nor descended
   * into.
   */
  int assignLevel(Graph graph, Node3 root, TypedStore typedLevels, int itsLevel) {
    // assign the level to all unlabeled nodes below root
    int childAssigned = 0;
    for (NodeCursor nc=context.subNodes(root).cursor(); nc.valid(); nc.advance()) {
        Node3 child = nc.node();
        if (typedLevels.getInt(child) < 0) {
            // label it with the given level, and recursively process the child, too
            typedLevels.setInt(child, itsLevel);
            ++childAssigned;
            if (context.isGroup(child)) childAssigned += assignLevel(graph, child, typedLevels, itsLevel);
        }
    }
    return childAssigned;
  }
  public void apply(LayoutGraph graph) {
    // An empty graph yields no layers, so nothing is done.
    if (graph.isEmpty()) return;
    double gridSize = gridSize();
    context = new GroupHelper(graph);
    TypedStore nodeLevels = graph.levels();
    // The returned count sizes every per-layer array, so each stored level must lie in
    // 0..layerCount-1 or the indexing below throws.
    int layerCount = countLayers(graph, nodeLevels);
    ElementList[] layerNodes = new ElementList[layerCount];
    EdgeList[] layerEdges = new EdgeList[layerCount];
    Node3[] representatives = new Node3[layerCount];
    Box2[] groupBounds = new Box2[layerCount];
    // create the lists of each layer
    for (int i = 0; i < layerNodes.length; i++) {
      layerNodes[i] = new ElementList();
      layerEdges[i] = new EdgeList();
    }
    // assign nodes and edges to layers
    Edge e;
    // first detach all edges, sorted by the layer of their source
    for (EdgeCursor ec=graph.edges();ec.valid();ec.advance()) {
      e=ec.edge();
      // Edges are filed by the level of their source only, so an edge whose target lies in another
      // layer is attached together with its source's layer.
      layerEdges[nodeLevels.getInt(e.source())].add(e);
      // Edges are detached before nodes are hidden, so hiding a node never takes its edges along.
      graph.detach(e);
    }
    // then assign nodes to their levels and hide them
    for (NodeCursor nc=graph.nodes(); nc.valid(); nc.advance()) {
      Node3 node = nc.node();
      layerNodes[nodeLevels.getInt(node)].add(node);
      graph.hideNode(nc.node());
    }
    // restore one layer at a time, apply the core layouter and
    // align the bounds of the layer's representative group
    Rectangle layoutBounds;
    NodeCursor nodesOfLayer = null;
    int boxLayerAnchor = 0;
    // Each pass shows only its own layer's nodes and edges, so the core layouter never sees the
    // other layers.
    while (boxLayerAnchor < layerCount) {
      nodesOfLayer = layerNodes[boxLayerAnchor].cursor();
      // restore layer band
      for (; nodesOfLayer.valid(); nodesOfLayer.advance()) 
        graph.detach(nodesOfLayer.node());
      for (EdgeCursor ec=layerEdges[boxLayerAnchor].cursor(); ec.valid(); ec.advance())
        graph.attach(ec.edge());
      // apply layouter
      super.apply(graph);
      // find the group representative of this layer
      for (nodesOfLayer=graph.nodes();nodesOfLayer.valid(); nodesOfLayer.advance()) {
          Node3 node = context.representative(nodesOfLayer.node());
          // Only a node with a level above the current one is taken as representative, so a layer
          // never uses one of its own nodes.
          if (node == null || nodeLevels.getInt(node) <= boxLayerAnchor) continue; // look further
          representatives[boxLayerAnchor] = node;// found it
          break;
      }
      // a layer without representative is not aligned

      if (representatives[boxLayerAnchor] != null) {
          layoutBounds = graph.getBounds();
          Rectangle2D newGroupBounds = boundsProvider.computeBounds(
                graph, representatives[boxLayerAnchor], context.subNodes(representatives[boxLayerAnchor]));
          // align anchor center to gridsize
          double xShift,yShift;
          // Rounds the center to the nearest grid multiple; for example, a center at 37 with grid
          // 10 gives a shift of 40 - 37 = 3. A grid size of zero makes this division give NaN or
          // infinity.
          xShift = Math.round(newGroupBounds.getCenterX() / gridSize)*gridSize
                    - newGroupBounds.getCenterX();
          yShift = Math.round(newGroupBounds.getCenterY() / gridSize)*gridSize
                    - newGroupBounds.getCenterY();
          // grow the bounds so that their center moves by the shift
          if (xShift < 0) {
              // grow to the left
              newGroupBounds.setFrame(newGroupBounds.getX()+2*xShift,
                      newGroupBounds.getY(), 
                      newGroupBounds.getWidth()-2*xShift, 
                      newGroupBounds.getHeight());
          } else {
              // Adding 2*shift to the width moves the center by exactly the shift while the left
              // border stays fixed; a negative shift instead moves the left border by 2*shift.
              newGroupBounds.setFrame(newGroupBounds.getX(),
                      newGroupBounds.getY(), 
                      newGroupBounds.getWidth()+2*xShift, 
                      newGroupBounds.getHeight());
          }
          if (yShift < 0) {
              // grow to the top
              newGroupBounds.setFrame(newGroupBounds.getX(),
                      newGroupBounds.getY()+2*yShift, 
                      newGroupBounds.getWidth(),
                      newGroupBounds.getHeight()-2*yShift);
          } else {
              // The same rule vertically: the top stays fixed for a positive shift and moves up by
              // 2*shift for a negative one.
              newGroupBounds.setFrame(newGroupBounds.getX(),
                      newGroupBounds.getY(), 
                      newGroupBounds.getWidth(), 
                      newGroupBounds.getHeight()+2*yShift);
          }
          // store the origin of the group bounds and the size of the layer
          groupBounds[boxLayerAnchor] = new Box2(newGroupBounds.getX(), newGroupBounds.getY(),
              layoutBounds.width, layoutBounds.height);
          // Only the size of the representative changes here; its position is fixed later when the
          // layer is placed.
          graph.setSize(representatives[boxLayerAnchor], newGroupBounds.getWidth(), newGroupBounds.getHeight());
      }
      // deregister from graph
      for (EdgeCursor ec=layerEdges[boxLayerAnchor].cursor(); ec.valid(); ec.advance())
          graph.detach(ec.edge());
      for (NodeCursor nc=layerNodes[boxLayerAnchor].cursor(); nc.valid(); nc.advance())
          graph.hideNode(nc.node());
      boxLayerAnchor++;
    }
    // once more all layers: first their nodes
    for (boxLayerAnchor = 0; boxLayerAnchor<layerCount; ++boxLayerAnchor)
      for (nodesOfLayer=layerNodes[boxLayerAnchor].cursor(); nodesOfLayer.valid(); nodesOfLayer.advance())
        graph.detach(nodesOfLayer.node());
    // and apply their edges
    for (boxLayerAnchor = 0; boxLayerAnchor<layerCount; ++boxLayerAnchor)
      for (EdgeCursor ec=layerEdges[boxLayerAnchor].cursor(); ec.valid(); ec.advance()) 
        graph.attach(ec.edge());
    // Without a positive grid each layer goes to its representative's position unchanged, and no
    // snapping is done.
    if (gridSize <= 0.0) {
      // place all layers but the last at the position of their representative, cleanup and return
      for (int i = layerCount - 2; i >= 0; --i) {
          Node3 group = representatives[i];
          placeLayer(graph, layerNodes[i], layerEdges[i],
                     graph.nodePosition(group), groupBounds[i]);
      }
      // Release the temporary data elements created during this layouting phase.
      context.release();
      graph.releaseLevels(nodeLevels);
      return;
    }
    // else, place all layers but the last with their offset
    // relative to the stored bounds snapped to the grid size
    for (int i = layerCount - 2; i >= 0; --i) {
        Node3 group = representatives[i];
        // Snaps the offset of the representative from the stored origin to the grid; for example,
        // with grid 10, an origin x of 5 and a representative at 28, round(2.3) gives 20, so x =
        // 25.
        double xPosition = gridSize * Math.round(
                (graph.getX(group) - groupBounds[i].x()) / gridSize),
            yPosition = gridSize * Math.round(
                (graph.getY(group) - groupBounds[i].y()) / gridSize)
            ;
        xPosition += groupBounds[i].x();
        yPosition += groupBounds[i].y();
        placeLayer(graph, layerNodes[i], layerEdges[i], new Point2(xPosition, yPosition), groupBounds[i]);              
    }
    // Release the temporary data elements created during this layouting phase.
    context.release();
    // The level store came from the graph and is handed back here, after the last read of the
    // levels.
    graph.releaseLevels(nodeLevels);
  }
}
