package app.route;

import app.base.Node2;
import app.base.NodeCursor;
import app.base.NodeStack;
import app.base.BendCursor;
import app.layout.DecodeContext;
import app.layout.NodeBox;
import app.util.Blocker;
import app.base.NodeMarks;
import app.base.EdgeMarks;
import app.base.EdgeList;
import app.base.EdgeCursor;
import app.base.Edge;
import app.base.NodePredicate;
import app.geom.Point2;
import app.layout.ComponentLayouter;
import app.layout.Layouter;
import app.layout.LayouterWrapper;
import app.layout.NodeBounds;
import app.util.EdgeCollector;
import app.util.ListSorter;
import app.util.FlagMapper;
import app.util.FlagArrayFactory;
import app.algo.LayoutSnapshot;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A layouter which runs its coreLayouter together with an
 * OrthogonalEdgeRouter found in the coreLayouter chain.
 * The nodes are distributed to tracks, and the edges between
 * nodes of different tracks are treated as crossing edges. <br>
 * The coreLayouter may be e.g. a hierarchic or an organic layouter.
 * This procedure is only used if the sum nodeCount() + edgeCount()
 * reaches a given limit (routingLimit) and the router is in mode 0;
 * otherwise the coreLayouter is simply run.
 * @see OrthogonalEdgeRouter
 */
public class OrthogonalEdgeLayouter extends ComponentLayouter
{
  private int routingLimit = 1000;
  
  /**
   * Constructs a new instance with the given coreLayouter.
   */
  public
  OrthogonalEdgeLayouter(Layouter coreLayouter)
  {
    setCoreLayouter(coreLayouter);
  }
  
  public boolean
  canLayoutGraph(DecodeContext graph)
  {
    return getCoreLayouter().canLayoutGraph(graph);
  }
  
  /**
   * Layouts the given graph. The core layouter is used
   * several times to layout the graph, and it might be even
   * run several times with the same graph it is layouting. The
   * coreLayouter is e.g. an organic or a hierarchic layouter.
   */
  public void
  layoutGraph(DecodeContext graph)
  {
    OrthogonalEdgeRouter router = findOrthogonalRouter();
    
    if (router == null)
      throw new IllegalStateException("No OrthogonalEdgeRouter in coreLayouter");
    
    if (!shouldRouteOrthogonally(graph, router))
    {
      getCoreLayouter().layoutGraph(graph);
      return;
    }
    
    
    // step 1 is to determine the track count which leads to
    // the smallest rectangle set; to achieve this, the method
    // assignTracks() is run with several different trackCounts
    
    
    int trackCount;       // = current number of tracks used
    NodeMarks nodeTrack;  // = helper structure to retrieve the track for each node
    
    Set intersections;  // = current rectangle set, null means no crossing edges
    
    nodeTrack = graph.createNodeMap();
    // The start count is a quarter of the limit, capped at 200; with the default limit of 1000
    // this gives 200, then 400, 800 and 1600, with 3200 stopping the loop at the 2000 bound.
    trackCount = Math.min(getRoutingLimit() / 4, 200);
    int initialTrackCount = trackCount;
    
    int bestTrackCount = trackCount;// = track count of the smallest rectangle set
    int minCoveredEdges = Integer.MAX_VALUE; // = size of the smallest rectangle set
    
    
    
    LayoutSnapshot snapshot = LayoutSnapshot.capture(graph);
    
    // The bound is at least the initial count, so the loop body runs at least once whatever the
    // limit is.
    for (; trackCount <= Math.max(initialTrackCount, 2000); trackCount *= 2)
    {
      // Each trial starts from the layout captured before the search, so no trial sees coordinates
      // left by an earlier one.
      snapshot.restore();
      
      // look for a new track assignment
      
      int usedTracks = assignTracks(graph, nodeTrack, trackCount);
      // usedTracks is at least 1 because assignTracksRecursive always returns trackId + 1 or more,
      // so this division cannot divide by zero.
      int trackWidth = graph.nodeCount() / usedTracks;
      intersections = findOptimalRectangles(graph, nodeTrack);
      
      // if we have in deed crossing edges (i.e. intersections != null)
      // check if we could improve the minimum...
      
      if (intersections != null
      && intersections.size() < minCoveredEdges
      && trackWidth < minCoveredEdges)
      {
        minCoveredEdges    = intersections.size();
        bestTrackCount     = trackCount;
      }
    }
    
    // make the best track assignment the current for the remainder of 
    // this method
    
    trackCount = assignTracks(graph, nodeTrack, bestTrackCount);
    intersections = findOptimalRectangles(graph, nodeTrack);
    
    
    EdgeCursor ec;
    NodeMarks isCrossing;
    EdgeMarks edgeCrossings = graph.createEdgeMap();
    EdgeList crossing = new EdgeList();
    NodeStack crossingDummies = new NodeStack();
    
    isCrossing = graph.createNodeMap();
    
    // mark each edge (u,v) whose end nodes u and v are
    // on different tracks, together with u and v
    
    ec = graph.edges();
    while (ec.ok())
    {
      Edge e = ec.edge();
      
      // The test reads isCrossing, not nodeTrack; an edge counts as crossing only when these two
      // int values differ.
      if (isCrossing.getInt(e.source())
      != isCrossing.getInt(e.target()))
      {
        edgeCrossings.setBool(e,true);
        crossing.add(e);
        
        isCrossing.setBool(e.source(), true);
        isCrossing.setBool(e.target(), true);
      }
      
      ec.next();
    }
    
    // hide all edges and nodes which are not marked as crossing
    
    EdgeCollector clps = new EdgeCollector(graph);
    EdgeCursor freeze = graph.edges();
    
    while (freeze.ok())
    {
      if (!edgeCrossings.getBool(freeze.edge()))
        clps.hideEdge(freeze.edge());
      freeze.next();
    }
    
    
    
    EdgeCollector clps2 = new EdgeCollector(graph);
    NodeCursor dcs = graph.nodes();
    while (dcs.ok())
    {
      if (!isCrossing.getBool(dcs.node()))
        clps2.hideNode(dcs.node());
      dcs.next();
    }
    
    // add a dummy node for each rectangle
    
    List dcl = null;
    
    // Each rectangle becomes a dummy node with the rectangle's size and location; the core
    // layouter then works on the crossing nodes with these dummies present.
    if (intersections != null)
    {
      dcl = new ArrayList(intersections.size());
      Rectangle2D rect;
      
      for (Iterator iter = intersections.iterator(); iter.hasNext();)
      {
        rect = (Rectangle2D)iter.next();
        
        Node2 v = graph.createNode();
        dcl.add(v);
        
        graph.setSize(v, rect.getWidth(), rect.getHeight());
        graph.setLocation(v, rect.getX(), rect.getY());
      }
    }
    
    getCoreLayouter().layoutGraph(graph);
    
    // remove the dummies and unhide the edges and nodes
    
    if (dcl != null)
    {
      for (Iterator iter = dcl.iterator(); iter.hasNext();)
        graph.removeNode((Node2)iter.next());
    }
    
    clps2.unhideAll();
    clps.unhideAll();
    
    // run the OrthogonalEdgeRouter in mode 2 with the
    // crossing edges registered under its key
    
    byte oldMode = router.getRoutingMode();
    Object oldKey = router.getSelectionKey();
    NodePredicate oldPredicate = graph.getDataProvider(oldKey);
    
    router.setRoutingMode((byte) 2);
    // The crossing edge marks are registered under the router's own selection key for the passes
    // below.
    graph.addDataProvider(oldKey, FlagMapper.fromEdgeMap(edgeCrossings));
    
    
    // handle the graph track by track
    
    Blocker blocker = new Blocker(graph,nodeTrack);
    // All tracks start hidden; each pass unhides one track, lays it out and hides it again, so
    // only one track is visible at a time.
    blocker.hideAll();
    
    
    NodeStack hiddenNodes = new NodeStack();
    EdgeList hiddenEdges = new EdgeList();
    
    for (int i = 0; i < trackCount; i++)
    {
      // One Integer per track; the Blocker is keyed by these boxed ids, so each unhide must be
      // paired with a hide of an equal key.
      Integer hi = new Integer(i);
      blocker.unhide(hi);
      
      // reinsert crossing edges and nodes near the current track
      hideOutsideElements(hiddenEdges, hiddenNodes, crossing, graph);
      
      getCoreLayouter().layoutGraph(graph);
      
      // hide the reinserted edges and nodes again
      restoreHiddenElements(hiddenEdges, hiddenNodes, graph);
      
      blocker.hide(hi);
    }
    
    blocker.unhideAll();
    
    
    
    // restore the previous data provider and router mode
    
    if (oldPredicate != null)
      graph.addDataProvider(oldKey, oldPredicate);
    else
      graph.removeDataProvider(oldKey);
    
    router.setRoutingMode(oldMode);
    graph.disposeEdgeMap(edgeCrossings);
    graph.disposeNodeMap(isCrossing);
    graph.disposeNodeMap(nodeTrack);
  }
  
  /**
   * Browses the layout context of this layouter for a
   * registered OrthogonalEdgeRouter instance. The first
   * occurence in the core layout stack is returned.
   */
  OrthogonalEdgeRouter
  findOrthogonalRouter()
  {
    Layouter l = getCoreLayouter();
    
    // Only LayouterWrapper instances are checked, so the search stops at the first layouter in the
    // chain that is not a wrapper.
    while (l instanceof LayouterWrapper)
    {
      if (l instanceof OrthogonalEdgeRouter)
        return (OrthogonalEdgeRouter)l;
      
      l = ((LayouterWrapper)l).getWrappedLayouter();
    }
    return null;
  }
  
  
  
  
  
  /**
   * Hides the edges of the given list first and the
   * nodes of the given stack afterwards, emptying both.
   */
  void
  restoreHiddenElements(EdgeList hiddenEdges, NodeStack hiddenNodes, DecodeContext graph)
  {
    // Edges are hidden before their nodes; the reverse order would hide nodes that still have
    // visible edges.
    while (!hiddenEdges.isEmpty())
      graph.hideEdge(hiddenEdges.popEdge());
    
    while (!hiddenNodes.isEmpty())
      graph.hideNode(hiddenNodes.popNode());
  }
  
  
  
  
  /**
   * Reinserts every dropping edge having a point inside the
   * enlarged bounding box of the current nodes, together with
   * its hidden end nodes. Hidden end nodes whose box intersects
   * the bounding box are reinserted as well. The reinserted
   * elements are added to the list and stack given as parameter.
   * 
   * @param hiddenEdges list of reinserted edges
   * @param hiddenNodes stack of reinserted nodes
   * @param dropping the crossing edges
   * @param graph current graph
   */
  void
  hideOutsideElements(EdgeList hiddenEdges, NodeStack hiddenNodes, EdgeList dropping, DecodeContext graph)
  {
    Rectangle2D nodeBox = new Rectangle2D.Double();
    hiddenEdges.clear();
    hiddenNodes.clear();
    
    // The box of the visible nodes grows by 10 on every side; for a box at (0,0) sized 100x50 the
    // test area becomes (-10,-10) sized 120x70.
    Rectangle2D ib = NodeBounds.getBoundingBox(graph, graph.nodes());
    ib.setFrame(ib.getX()       - 10.0, ib.getY()        - 10.0,
                ib.getWidth()   + 20.0, ib.getHeight()   + 20.0);
    
    for (EdgeCursor ec = dropping.edges(); ec.ok(); ec.next())
    {
      Edge e = ec.edge();
      BendCursor bc = graph.getEdgeLayout(e).points();
      
      boolean in = false;
      while (bc.ok()
      && !in)
      {
        Point2 p = (Point2)bc.current();
        in = ib.contains(p.x, p.y);
        
        if (in)
        {
          hiddenEdges.add(e);
          
          // A null graph marks an end node as hidden; only such nodes are unhidden and recorded,
          // so visible nodes are never hidden again later.
          if (e.source().getGraph() == null)
          {
            graph.unhideNode(e.source());
            hiddenNodes.add(e.source());
          }
          
          if (e.target().getGraph() == null)
          {
            graph.unhideNode(e.target());
            hiddenNodes.add(e.target());
          }
          
          graph.unhideEdge(e);
          // One bend inside the box is enough; the remaining bends are not checked.
          break;
        }
        
        bc.next();
      }
      
      // An edge with no bend points inside, or no bend points at all, stays hidden, but a hidden
      // end node whose box meets the test area is still unhidden.
      if (!in) // edge not reinserted, but its nodes might lie inside
      {
        NodeBox nb;
        nb = graph.getNodeLayout(e.source());
        nodeBox.setFrame(nb.getX(), nb.getY(),
                         nb.getWidth(), nb.getHeight());
        
        if (e.source().getGraph() == null
        && ib.intersects(nodeBox))
        {
          graph.unhideNode(e.source());
          hiddenNodes.add(e.source());
        }
        
        nb = graph.getNodeLayout(e.target());
        nodeBox.setFrame(nb.getX(), nb.getY(),
                         nb.getWidth(), nb.getHeight());
        
        if (e.target().getGraph() == null
        && ib.intersects(nodeBox))
        {
          graph.unhideNode(e.target());
          hiddenNodes.add(e.target());
        }
      }
    }
  }
  
  
  /** 
   * Sorts the nodes in this layout context alternately
   * according to their current x and y coordinates
   * by calling assignTracksRecursive(). It returns the
   * number of tracks which had been used.
   *
   * @param graph the DecodeContext on which the layouter runs
   * @return the number of tracks used
   */
  int
  assignTracks(DecodeContext graph, NodeMarks track, int maxSegments)
  {
    Node2[] nodes = graph.getNodeArray();
    
    Comparator xOrder = new NodeOrderComparator(graph, true);
    Comparator yOrder = new NodeOrderComparator(graph, false);
    
    
    return
        assignTracksRecursive
        (
        track, maxSegments,
        nodes, 0, nodes.length,
        xOrder, yOrder,
        true, 0
        );
  }
  
  
  /**
   * The algorithm works as follows:
   * <ul>
   * <li> If the given range is small enough, all its nodes get
   * the given trackId and the next trackId is returned.
   * <li> Otherwise, the nodes are sorted in the given dimension(x / y)
   * order and split into two halves, each handled by a recursive call;
   * the second call starts with the id returned by the first one.
   * </ul>
   * @param graphNodes the node array to be processed
   * @param fromIndex index of the first node to be processed
   * @param toIndex index after the last node to be processed
   * @param xOrder comparator by x coordinates
   * @param yOrder comparator by y coordinates
   * @param coordX indicates the current sorting mode to apply
   * @param trackId the id to start with
   * @return the next unused track id
   */
  int
  assignTracksRecursive
  (
  NodeMarks track, int numberOfSegments, 
  Node2[] graphNodes, int fromIndex, int toIndex, 
  Comparator xOrder, Comparator yOrder, 
  boolean coordX, int trackId
  )
  {
    // A range with at most numberOfSegments nodes becomes one track; an empty range still uses up
    // an id.
    if (toIndex - fromIndex - 1 < numberOfSegments)
    {
      for (int i = fromIndex; i < toIndex; i++)
        track.setInt(graphNodes[i],trackId);
      return ++trackId;
    }
    
    // Sorting alternates between x and y at each level, which splits the plane into alternating
    // vertical and horizontal strips.
    ListSorter.sort
    (
        graphNodes, fromIndex, toIndex,
        (coordX) ? xOrder : yOrder
    );
    
    trackId =
        assignTracksRecursive
        (
        track, numberOfSegments,
        graphNodes, fromIndex, fromIndex+(toIndex-fromIndex-1)/ 2,
        xOrder, yOrder, !coordX, trackId
        );
    
    return
        assignTracksRecursive
        (
        track, numberOfSegments,
        graphNodes, fromIndex+(toIndex-fromIndex-1)/2, toIndex,
        xOrder, yOrder, !coordX, trackId
        );
  }
  
  
  /**
   * Returns the mean of width and height over all nodes; for 100x40 and 60x20 it is (140+80)/4 =
   * 55. An empty graph returns 0.
   */
  double
  averageNodeDimension(DecodeContext graph)
  {
    if (graph.isEmpty())
      return 0.0;
    
    double dim = 0.0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
      dim += graph.getWidth(nc.node())
      + graph.getHeight(nc.node());
    
    dim /= 2.0 * graph.nodeCount();
    
    return dim;
  }
  
  
  /**
   * Finds the grid size which leads to the smallest
   * rectangle set. For further information on these
   * rectangles look at buildGridRectangles().
   * 
   * @param graph the DecodeContext to layout
   * @param track current track information
   * @return the smallest rectangle set, or null if there are no crossings
   */
  Set
  findOptimalRectangles(DecodeContext graph, NodePredicate track)
  {
    // we try different grid sizes, starting
    // with a size based on the average node size
    
    double averageDim = averageNodeDimension(graph);
    
    Set bestResult;
    
    // These marks are local to this method and are built from the track ids passed in.
    NodeMarks isCrossing = FlagArrayFactory.createNodeMap(new boolean[graph.nodeCount()]);
    
    EdgeCursor ec = graph.edges();
    while (ec.ok())
    {
      Edge e = ec.edge();
      if (track.getInt(e.source())
      != track.getInt(e.target()))
      {
        isCrossing.setBool(e.source(), true);
        isCrossing.setBool(e.target(), true);
      }
      ec.next();
    }
    
    bestResult =
        buildGridRectangles(graph, isCrossing, averageDim);
    
    // null means no crossings
    if (bestResult == null)
      return null;
    
    
    double dim = averageDim;
    double bestDim = dim;
    
    double minRectangles = bestResult.size();
    Set result;
    
    // Smaller grids halve the size while it stays above 10; larger ones double from twice the
    // average while below 1000. Ties keep the first size tried.
    dim /= 2.0;
    
    while (dim > 10.0)
    {             // 10.0 = minimum grid size
      result = buildGridRectangles(graph, isCrossing, dim);
      
      if (result != null
      && result.size() < minRectangles)
      {
        minRectangles = result.size();
        bestDim = dim;
      }
      
      dim /= 2.0;
    }
    
    // we also test larger grids
    
    dim = averageDim * 2.0;
    
    while (dim < 1000.0)
    {
      result = buildGridRectangles(graph, isCrossing, dim);
      
      if (result != null
      && result.size() < minRectangles)
      {
        minRectangles = result.size();
        bestDim = dim;
      }
      
      dim *= 2.0;
    }
    
    // The winning size is rebuilt because the loops keep only its size, not its rectangle set.
    result = buildGridRectangles(graph, isCrossing, bestDim);
    
    return result;
  }
  
  
  
  /**
   * Lays a grid with the given cellSize over the graph layout.
   * The cells covered by marked nodes are collected first. For
   * every unmarked node, its cells are added to the result until
   * a cell covered by a marked node is met; then the node's whole
   * bounds are added instead. Finally neighbouring rectangles
   * are merged.
   * 
   * @param graph the current graph to layout
   * @param track marks the nodes of crossing edges
   * @param cellSize the dimension of the grid's cells
   * @return the set of rectangles, or null if it is empty
   */
  Set
  buildGridRectangles(DecodeContext graph, NodePredicate track, double cellSize)
  {
    Set result = new HashSet();
    double gridX, gridY, nx, ny;
    NodeCursor tc;
    
    Set covered = new HashSet();
    Rectangle2D.Double r = new Rectangle2D.Double();
    
    for (tc = graph.nodes(); tc.ok(); tc.next())
    {
      Node2 rn = tc.node();
      if (track.getBool(rn))
      {
        gridX = graph.getX(rn);
        gridY = graph.getY(rn);
        
        nx = graph.getWidth(rn);
        ny = graph.getHeight(rn);
        
        // Cells start at the grid line at or before the node's corner; (int) truncates toward
        // zero, so for a negative corner the first cell can start to its right.
        for (double x = (int)(gridX/cellSize)*cellSize; x < gridX + nx; x += cellSize)
          for (double y = (int)(gridY/cellSize)*cellSize; y < gridY + ny; y += cellSize)
          {
            r.setFrame(x, y, cellSize, cellSize);
            // A copy is stored because r is reused; storing r itself would let later setFrame
            // calls change entries inside the HashSet.
            if (!covered.contains(r))
              covered.add(r.getBounds2D());
          }
      }
    }
    
    
    
    for (tc = graph.nodes(); tc.ok(); tc.next())
    {
      Node2 rn = tc.node();
      if (!track.getBool(rn))
      {
        gridX = graph.getX(rn);
        gridY = graph.getY(rn);
        
        nx = graph.getWidth(rn);
        ny = graph.getHeight(rn);
        
        cells:
        for (double x = (int)(gridX/cellSize)*cellSize; x < gridX + nx; x += cellSize)
          for (double y = (int)(gridY/cellSize)*cellSize; y < gridY + ny; y += cellSize)
          {
            r.setFrame(x, y, cellSize, cellSize);
            // Once a cell is shared with a crossing node, the whole node bounds are added instead,
            // and the node's remaining cells are skipped.
            if (covered.contains(r))
            {
              r.setFrame(gridX, gridY, nx, ny);
              result.add(r.getBounds2D());
              break cells;
            }
            
            if (!result.contains(r))
              result.add(r.getBounds2D());
          }
      }
    }
    
    
    // Null here means no unmarked node has any cell, which callers read as no crossings.
    if (result.isEmpty())
      return null;
    
    // merge horizontally neighbored rectangles of the same row
    
    Rectangle2D.Double[] rects = (Rectangle2D.Double[])result.toArray(new Rectangle2D.Double[result.size()]);
    ListSorter.sort(rects,new Comparator()
    {
      public int compare(Object o1, Object o2) {
        Rectangle2D.Double a = (Rectangle2D.Double) o1;
        Rectangle2D.Double b = (Rectangle2D.Double) o2;
        
        int c = ListSorter.compare(a.y, b.y); // order top to bottom
        if (c != 0) return c;
        return ListSorter.compare(a.x, b.x); // order left to right
      }
    });
    
    Rectangle2D.Double last = rects[0];
    for (int i = 1; i < rects.length; i++)
    {
      Rectangle2D.Double current = rects[i];
      // Only exact double equality merges, so this works only for grid-aligned cells; each merged
      // rectangle is removed from the set and then re-added, because its hash changes when it
      // grows.
      if (last.getMaxX() == current.getMinX()
      && last.getMinY() == current.getMinY())
      {
        result.remove(last);
        result.remove(current);
        
        last.setFrame(last.x, last.y,
        last.width + current.width,
        last.height);
        result.add(last);
      }
      else
        last = current;
    }
    
    // merge rectangles with equal width which are vertically neighbored
    
    rects = (Rectangle2D.Double[])result.toArray(new Rectangle2D.Double[result.size()]);
    ListSorter.sort(rects,new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        Rectangle2D.Double a = (Rectangle2D.Double)o1;
        Rectangle2D.Double b = (Rectangle2D.Double)o2;
        
        int c = ListSorter.compare(a.x,b.x); // order left to right
        if (c != 0) return c;
        return ListSorter.compare(a.y,b.y); // order top down
      }
    });
    
    last = rects[0];
    for (int i = 1; i < rects.length; i++)
    {
      Rectangle2D.Double current = rects[i];
      // Vertical merging needs equal left and right edges, so only pieces of the same width merge
      // into columns.
      if (last.getMaxY() == current.getMinY()
      
      && last.getMinX() == current.getMinX()
      && last.getMaxX() == current.getMaxX())
      {
        result.remove(last);
        result.remove(current);
        
        last.setFrame(last.x, last.y,
        last.width,
        last.height+current.height);
        result.add(last);
      }
      else
        last = current;
    }
    
    return result;
  }
  
  
  /**
   * Sorts by one axis and breaks ties by the other, so nodes with equal primary coordinates still
   * get a fixed order.
   */
  static class NodeOrderComparator implements Comparator {
    DecodeContext graph;
    boolean horizontal;
  
    NodeOrderComparator(DecodeContext graph, boolean horizontal) {
      this.graph = graph;
      this.horizontal = horizontal;
    }
  
    public int compare(Object o1, Object o2) {
      int c = horizontal ? ListSorter.compare(graph.getX((Node2) o1), graph.getX((Node2) o2))
        : ListSorter.compare(graph.getY((Node2) o1), graph.getY((Node2) o2));
      if (c != 0) return c;
      return !horizontal ? ListSorter.compare(graph.getX((Node2) o1), graph.getX((Node2) o2)) : ListSorter.compare(graph.getY((Node2) o1), graph.getY((Node2) o2));
    }
  }
  

  boolean
  shouldRouteOrthogonally(DecodeContext graph, OrthogonalEdgeRouter r)
  {
    if (r.getRoutingMode() != 0)
      return false;
    
    // The sum of nodes and edges must reach the limit; with the default 1000, 600 nodes and 399
    // edges still use only the core layouter.
    if (graph.nodeCount() + graph.edgeCount() < getRoutingLimit())
      return false;
    return true;
  }
  
  
  
  /**
   * Sets the number of nodes and edges from which on
   * the track based routing is used.
   * 
   * @param limit the new limit
   */
  public void
  setRoutingLimit(int limit)
  {
    routingLimit = limit;
  }
  
  /**
   * Gets the number of nodes and edges from which on
   * the track based routing is used. If this amount
   * is not reached, only the coreLayouter is run.
   * 
   * @return the current limit
   */
  public int
  getRoutingLimit()
  {
    return routingLimit;
  }
}
