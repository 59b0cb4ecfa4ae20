/*
 * Routes the edges of a layout graph around the nodes by relaxing each edge's polyline with a
 * force-directed simulation. route validates node sizes and runs an optional delegate. It then
 * merges nodes that share a center into temporary bundle nodes and builds a uniform grid of
 * circular obstacles, one per node. Next it routes each accepted edge in turn, copies bundled
 * paths back to the original edges and finally runs a RoutingStage. For an edge, the endpoints and
 * bends become a linked list of RouteNode points; if any segment crosses an obstacle, the list is
 * subdivided and its inner points are moved by spring, repulsion and noise forces at halving
 * spacings. The grid, route list, node pool and simulation parameters are instance fields set up
 * by initGrid before any edge is routed.
 */
package com.welneria.obf.router.bus;

import com.welneria.obf.graph.base.CandidateList;
import com.welneria.obf.graph.base.DataContainer;
import com.welneria.obf.graph.base.DataProvider;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.EdgeMap;
import com.welneria.obf.graph.base.ListCell;
import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.base.NodeCursor;
import com.welneria.obf.graph.base.NodeList2;
import com.welneria.obf.graph.geom.EdgePath;
import com.welneria.obf.graph.geom.Point2;
import com.welneria.obf.graph.geom.Vector2;
import com.welneria.labeling.placement.Bounds;
import com.welneria.labeling.placement.CoreLayouter;
import com.welneria.labeling.placement.Diagram;
import com.welneria.labeling.placement.LabelStore;
import com.welneria.labeling.placement.LayoutGraph;
import com.welneria.labeling.placement.Layouter;
import com.welneria.labeling.placement.PathFinder;
import com.welneria.labeling.placement.RoutingStage;
import com.welneria.obf.grouping.fixed.GroupingConstants;
import com.welneria.obf.graph.util.DataFactory;
import com.welneria.obf.graph.util.EdgeCollector;
import com.welneria.obf.graph.util.Random2;
import com.welneria.obf.graph.util.Sorter;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Organic router with circular obstacle avoidance and adjustable edge separation.
 * Routes edges through free space with configurable node padding and spacing.
 * Handles edges one at a time.
 */
public class OrganicEdgeRouter implements CoreLayouter
{
  /*=============================================================
   *                     Constants & Fields
   *=============================================================*/
  
  private static final String nodeSizeCheckedKey = "y.layout.router.ORGANIC_EDGE_ROUTER_NODE_SIZE_CHECKED_DPKEY";
  
  /**
   * Runs first in route and is also asked in canLayout, so the router works on the delegate's
   * result.
   */
  private Layouter delegate;
  
  /**
   * Assigned in initGrid and nulled in clearState; routeEdge reads bounds and diagrams through it.
   */
  private LayoutGraph graph;
  private CandidateList routeList;    // current route path (bend points)
  private ArrayList[][] grid;         // spatial hash grid for obstacle lookup
  /**
   * Copy of the graph bounds at routing start; every grid cell index is computed relative to its x
   * and y.
   */
  private Rectangle2D.Double gridBounds;
  
  private CandidateList nodePool;     // RouteNode recycling pool
  /**
   * Kept as 2.4 plus the sum of squared speeds of the inner route points, updated incrementally in
   * updateNode and compared per point against SPREAD_FACTOR to stop a pass.
   */
  private double energy;              // overall energy of current route
  
  /**
   * Recreated with the same seed in every initGrid call, so each route call starts from the same
   * noise sequence.
   */
  private Random2 random;
  
  /**
   * Holds the user spacing between runs; routeEdge overwrites it with coarser multiples while
   * routing and restores the saved value at its end.
   */
  private double spacing;
  
  private boolean forceRouting;    // when set, edges are not marked before routing
  private boolean forceRerouting;  // reroute even if the current path avoids all obstacles
  
  /**
   * Enables bundling of coincident nodes, the obstacle radius shrinking in initGrid and the
   * dropping of close bends in routeEdge.
   */
  private boolean routeEdges = true;
  
  // force-directed simulation parameters (per routing attempt)
  private double springLimitSq;
  private double repulsionRangeSq;
  /**
   * Size of one grid cell, the graph bounds divided by the column and row counts.
   */
  private double cellWidth;
  private double cellHeight;
  private int gridColumns;
  private int gridRows;
  private int visitStamp;            // unique stamp per obstacle query
  private double stepSize;           // initial node speed
  private double maxSpeed;           // maximum allowed node speed
  private double minSpeed;           // minimum allowed node speed
  private double margin;             // search margin around a segment
  
  private int sourceIndex;           // source node index for obstacle exclusion
  private int targetIndex;
  private static final double SPREAD_FACTOR = 1.2;  // per-node energy threshold factor
  
  /**
   * One ObstacleNode per graph node, rebuilt at each route call; separateObstacles shrinks radii
   * through this list.
   */
  private ArrayList obstacles;       // obstacle list
  
  /**
   * When a provider is registered under this key, only edges it accepts are routed and the same
   * selection is handed to the RoutingStage; without it every edge is routed.
   */
  public static final Object ROUTE_EDGE_KEY = "y.layout.router.OrganicEdgeRouter.ROUTE_EDGE_DPKEY";
  
  /**
   * Convenience constructor (default spacing of 10 units).
   */
  public OrganicEdgeRouter()
  {
    // Delegates with 10.0, which becomes the padding added to each node's obstacle radius.
    this(10.0);
  }
  
  /**
   * Creates a new instance with the given spacing around the nodes.
   */
  public OrganicEdgeRouter(double spacing)
  {
    this.spacing = spacing;
  }
  
  // ============================================================
  // Core layout flow interface
  // ============================================================
  
  public boolean canLayout(LayoutGraph layoutGraph)
  {
    // Validation is skipped when route has installed its marker key; a node or group of zero width
    // or height turns the exception into a false answer before the delegate is asked.
    if(layoutGraph.getDataProvider(nodeSizeCheckedKey)==null)
    {
      try
      {
        validateNodeSizes(layoutGraph);
      }
      catch(IllegalArgumentException e)
      {
        return false;
      }
    }
    return delegate==null||delegate.canLayout(layoutGraph);
  }
  
  /**
   * Whether nodes at the same position are merged before routing.
   * Default is true.
   */
  public boolean getRouteEdges()
  {
    // Besides bundling, this flag also turns on the radius shrinking of close obstacles and the
    // filtering of closely spaced bends.
    return routeEdges;
  }
  
  /**
   * Whether nodes at the same position are merged before routing.
   * Default is true.
   */
  public void setRouteEdges(boolean b)
  {
    routeEdges = b;
  }
  
  public void route(LayoutGraph layoutGraph)
  {
    // The marker is removed at the end only if this call installed it, so a marker set by an outer
    // caller stays in place.
    boolean createdKey = false;
    if(layoutGraph.getDataProvider(nodeSizeCheckedKey)==null)
    {
      validateNodeSizes(layoutGraph);
      // The marker lets canLayout or route calls on the same graph during this run skip the size
      // check.
      layoutGraph.setDataProvider(nodeSizeCheckedKey,DataFactory.constant(Boolean.TRUE));
      createdKey = true;
    }
    
    if(delegate!=null)
    {
      delegate.route(layoutGraph);
    }
    
    EdgeCollector collector = new EdgeCollector(layoutGraph);
    
    EdgeMap edgeMap = layoutGraph.createEdgeMap();
    
    NodeList2 bundles = null;
    // With routing of coincident nodes disabled, bundles stays null and restoreEdgePaths returns
    // at once.
    if(routeEdges)
      bundles = createBundles(layoutGraph,edgeMap,collector);

    obstacles = new ArrayList(layoutGraph.numberOfNodes());

    DataProvider routeDP = null;
    // initGrid builds the obstacle grid from the graph after bundling, so each bundle node counts
    // as one obstacle.
    if(initGrid(layoutGraph))
    {
      routeDP = layoutGraph.getDataProvider(ROUTE_EDGE_KEY);
      for(EdgeCursor cur=layoutGraph.edges(); cur.valid(); cur.next())
      {
        Edge edge = cur.edge();
        if(routeDP!=null&&!routeDP.accepts(edge))
        {
          continue;
        }
        
        // With forceRouting off, each edge is passed to PathFinder.markEdge before its route is
        // computed.
        if(!forceRouting)
        {
          PathFinder.markEdge(layoutGraph,edge);
        }
        
        routeEdge(edge);
        
        EdgePath path = layoutGraph.edgePath(edge);
        // An edge whose new path turns back sharply is passed to PathFinder.markEdge after
        // routing, whether or not forceRouting is set.
        if(hasSharpAngle(path))
        {
          PathFinder.markEdge(layoutGraph,edge);
        }
      }
      // Drops the grid, route list and node pool once all edges are done.
      clearState();
    }
    
    // Must run before disposeEdgeMap because restoreEdgePaths reads the bundle-to-original edge
    // mapping.
    if(routeEdges)
      restoreEdgePaths(bundles,layoutGraph,edgeMap,collector);
    
    layoutGraph.disposeEdgeMap(edgeMap);
    
    RoutingStage routingStage = new RoutingStage();
    // The edge selection is wrapped in a constant provider under STAGE_KEY only for this stage
    // call and removed right after.
    routingStage.setMode((byte) 1);
    if(routeDP!=null)
    {
      layoutGraph.setDataProvider(RoutingStage.STAGE_KEY,DataFactory.constantProvider(routeDP));
    }
    routingStage.route(layoutGraph);
    if(routeDP!=null)
    {
      layoutGraph.removeDataProvider(RoutingStage.STAGE_KEY);
    }
    
    if(createdKey)
    {
      layoutGraph.removeDataProvider(nodeSizeCheckedKey);
    }
  }
  
  /**
   * Returns true at the first triple of consecutive points whose turn angle, converted to degrees,
   * lies strictly between 90 and 270; paths with two or fewer points give false.
   */
  private boolean hasSharpAngle(EdgePath path)
  {
    boolean result = false;
    Point2[] points = path.points();
    if(points.length>2)
    {
      for(int i = 0; i<points.length-2; ++i)
      {
        Point2 p1 = points[i];
        Point2 p2 = points[i+1];
        Point2 p3 = points[i+2];
        double angle = Vector2.angle(new Vector2(p1,p2),new Vector2(p2,p3))*180.0/Math.PI;

        if(angle>90&angle<270)
        {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  private void validateNodeSizes(LayoutGraph layoutGraph)
  {
    validateSizes(layoutGraph,layoutGraph);
  }
  
  /**
   * Nodes accepted by the GROUP_KEY provider are checked as groups, all others as plain nodes;
   * without that provider every node counts as a plain node. The first failing node stops the walk
   * with an IllegalArgumentException.
   */
  private void validateSizes(DataContainer container, LabelStore lstore)
  {
    DataProvider isGroup = container.getDataProvider(GroupingConstants.GROUP_KEY);
    if(isGroup==null)
      isGroup = DataFactory.constant(Boolean.FALSE);
    
    for(Iterator nodes = container.items(); nodes.hasNext(); )
    {
      Object node = nodes.next();
      if(!isGroup.accepts(node))
      {
        checkNodeSize(lstore,node);
      }
      else
      {
        checkGroupSize(lstore, node);
      }
    }
  }

  /**
   * Overridable check; only an exact width or height of 0 fails, so tiny positive sizes pass.
   */
  protected void checkNodeSize(LabelStore lstore, Object node) throws IllegalArgumentException
  {
    // check node dimensions: 
    Bounds bounds = lstore.getBounds(node);
    if(bounds.width()==0d||bounds.height()==0d)
    {
      throw new IllegalArgumentException("Graph contains nodes with zero width/height. Please enlarge those "+
              "nodes manually or by using LayoutStage y.layout.MinNodeSizeStage.");
    }
  }

  /**
   * Same test as checkNodeSize with a group-specific message, so subclasses can treat groups
   * differently.
   */
  protected void checkGroupSize(LabelStore lstore, Object node) throws IllegalArgumentException
  {
    // check node dimensions: 
    Bounds bounds = lstore.getBounds(node);
    if(bounds.width()==0d||bounds.height()==0d)
    {
      throw new IllegalArgumentException("Graph contains group nodes with zero width/height. Please enlarge those "+
              "nodes manually or by using LayoutStage y.layout.MinNodeSizeStage.");
    }
  }


  /**
   * Copies each bundle edge's path to the original edge recorded in edgeMap, then deletes the
   * bundle node.
   */
  private void restoreEdgePaths(NodeList2 bundles,LayoutGraph layoutGraph,EdgeMap edgeMap,EdgeCollector collector)
  {
    if(bundles==null)
      return;
    
    collector.clear();
    for(NodeCursor nodes = bundles.nodes(); nodes.valid(); nodes.next())
    {
      Node2 node = nodes.node();
      for(EdgeCursor edges=node.edges(); edges.valid(); edges.next())
      {
        Edge edge = edges.edge();
        EdgePath path = layoutGraph.edgePath(edge);
        layoutGraph.setEdgePath((Edge)edgeMap.get(edge),path);
      }
      // The node is removed only after its paths were copied, since removing it also removes those
      // edges.
      layoutGraph.removeNode(node);
    }
  }
  
  /**
   * Creates one node standing in for all members of the bundle, sized to the largest member width
   * and height and centered on the first member, which shares its center with the others.
   */
  private Node2 createBundleNode(NodeList2 bundle,LayoutGraph layoutGraph,EdgeMap edgeMap,EdgeCollector collector)
  {
    if(bundle.size()<2)
      return null;
    
    Node2 node = layoutGraph.createNode();
    double width = 0.0;
    double height = 0.0;
    for(NodeCursor nodes = bundle.nodes(); nodes.valid(); nodes.next())
    {
      Node2 n = nodes.node();
      width = Math.max(width,layoutGraph.width(n));
      height = Math.max(height,layoutGraph.height(n));
    }
    layoutGraph.setSize(node,width,height);
    layoutGraph.setCenter(node,layoutGraph.center(bundle.first()));
    
    for(NodeCursor nodes = bundle.nodes(); nodes.valid(); nodes.next())
    {
      Node2 n = nodes.node();
      for(EdgeCursor edges = n.edges(); edges.valid(); edges.next())
      {
        Edge edge = edges.edge();
        EdgePath path = layoutGraph.edgePath(edge);
        Node2 source = edge.source();
        Edge newEdge;
        // The new edge keeps the original's direction: an outgoing edge of the member leaves the
        // bundle node, an incoming one enters it.
        if(source==n)
          newEdge = layoutGraph.createEdge(node,edge.target());
        else
          newEdge = layoutGraph.createEdge(edge.source(),node);
        
        layoutGraph.setEdgePath(newEdge,path);
        // edgeMap records new edge to original edge; restoreEdgePaths relies on this to write the
        // routed path back.
        edgeMap.put(newEdge,edge);
        collector.add(edge);
      }
      collector.remove(n);
    }
    
    return node;
  }
  
  /**
   * Groups nodes with exactly equal centers and replaces every group of two or more with a bundle
   * node; graphs with fewer than two nodes get an empty list.
   */
  private NodeList2 createBundles(LayoutGraph layoutGraph,EdgeMap edgeMap,EdgeCollector collector)
  {
    NodeList2 bundles = new NodeList2();
    
    if(layoutGraph.numberOfNodes()<2)
    {
      return bundles;
    }
    
    Node2[] nodes = layoutGraph.nodeArray();
    // Sorting by x then y puts nodes with equal centers next to each other, so one linear scan
    // finds every group.
    Sorter.sort(nodes,new PositionComparator(layoutGraph));
    
    Point2 lastCenter = layoutGraph.center(nodes[0]);
    NodeList2 bundle = new NodeList2(nodes[0]);
    for(int i = 1; i<nodes.length; i++)
    {
      Node2 node = nodes[i];
      Point2 center = layoutGraph.center(node);
      if(lastCenter.equals(center))
      {
        bundle.add(node);
      }
      else
      {
        if(bundle.size()>1)
        {
          bundles.add(createBundleNode(bundle,layoutGraph,edgeMap,collector));
        }
        lastCenter = center;
        // The same list object is reused for the next group; createBundleNode only reads it during
        // the call.
        bundle.clear();
        bundle.add(node);
      }
    }
    if(bundle.size()>1)
    {
      bundles.add(createBundleNode(bundle,layoutGraph,edgeMap,collector));
    }
    return bundles;
  }
  
  /*=============================================================
   *                     Grid & obstacle management
   *=============================================================*/
  
  /** Initialize spatial hash grid and insert all nodes as circle obstacles. */
  private boolean initGrid(LayoutGraph layoutGraph)
  {
    // Stores the graph for routeEdge and allocates the route list and node pool used by all edges
    // of this run.
    graph = layoutGraph;
    
    routeList = new CandidateList();
    nodePool = new CandidateList();
    
    gridBounds = new Rectangle2D.Double();
    Rectangle r = layoutGraph.bounds();
    gridBounds.setFrame(r.x,r.y,r.width,r.height);
    random = new Random2(42L);
    
    // grid dimensions follow the aspect ratio of the graph bounds
    int cellCount = 1+layoutGraph.nodeCount();  // +1 to avoid zero
    // Columns follow the bounds' aspect ratio. For 8 nodes, cellCount is 9, and bounds of 200 by
    // 100 give ceil(3*2)=6 columns and ceil(9/6)=2 rows, with cells of about 33.3 by 50.
    gridColumns = Math.max(1,(int)Math.ceil(Math.sqrt(cellCount)*gridBounds.width/gridBounds.height));
    gridRows = Math.max(1,(int)Math.ceil((double)cellCount/gridColumns));
    
    cellWidth = gridBounds.width/gridColumns;
    cellHeight = gridBounds.height/gridRows;
    grid = new ArrayList[gridRows][gridColumns];
    
    // Integer division keeps this small: 8 nodes on a 2 by 6 grid give 8/48=0, so each cell list
    // starts with capacity 5.
    int capacity = 5+layoutGraph.nodeCount()/(4*gridRows*gridColumns);
    for(int row = gridRows-1; row>=0; --row)
    {
      ArrayList[] gridRow = grid[row];
      for(int col = gridColumns-1; col>=0; --col)
      {
        gridRow[col] = new ArrayList(capacity);
      }
    }
    
    for(NodeCursor nodes = layoutGraph.nodes(); nodes.valid(); nodes.next())
    {
      Node2 node = nodes.node();
      Bounds bounds = layoutGraph.getBounds(node);
      // Obstacles are keyed by node.index(), which routeEdge and the obstacle queries use to skip
      // an edge's own endpoints.
      addObstacle(node.index(),bounds.x(),bounds.y(),bounds.width(),bounds.height(),spacing);
    }
    
    if(routeEdges)
      separateObstacles();

    // Sets the simulation parameters from the user spacing; routeEdge later replaces them per
    // pass.
    updateParameters(spacing);
    // Obstacles start with lastStamp -1 and every query increments the stamp first, so no fresh
    // obstacle is taken as already visited.
    visitStamp = 0;

    return layoutGraph!=null;
  }

  /** Shrinks the radii of obstacles that lie too close to each other. */
  private void separateObstacles()
  {
    // Compares every pair once; a pair whose centers are closer than the sum of their base radii
    // plus 3 gets both radii scaled by distance over that sum. For base radii 20 and 20 at
    // distance 30, the factor is 30/43, so both become about 13.95.
    for(int i = 0; i<obstacles.size(); ++i)
    {
      ObstacleNode obstacle1 = (ObstacleNode)obstacles.get(i);
      for(int j = i+1; j<obstacles.size(); ++j)
      {
        ObstacleNode obstacle2 = (ObstacleNode)obstacles.get(j);
          
        double d = Point2.distance(obstacle1.centerX,obstacle1.centerY,obstacle2.centerX,obstacle2.centerY);
        double dd = (obstacle1.baseRadius+obstacle2.baseRadius+3);
        if(d<dd)
        {
          double w = d/dd;
          double r1 = obstacle1.baseRadius*w;
          double r2 = obstacle2.baseRadius*w;
          // Taking the minimum keeps the smallest radius any pair demanded; the grid cells were
          // filled with the full radius, so they still cover the shrunk circle.
          obstacle1.radius = Math.min(obstacle1.radius,r1);
          obstacle2.radius = Math.min(obstacle2.radius,r2);
        }
      }
    }
  }
  
  /** Insert a circular obstacle into the spatial grid. */
  private void addObstacle(int nodeIndex, double x, double y, double width, double height, double padding)
  {
    double diag = Math.sqrt(width*width+height*height);
    // The circle encloses the node rectangle plus the padding: a 30 by 40 node with padding 10 has
    // diagonal 50 and radius 35.
    double radius = 0.5*diag+padding;

    double centerX = x+width/2.0;
    double centerY = y+height/2.0;
    
    // Every obstacle gets repulsion weight 2.0.
    ObstacleNode obstacle = new ObstacleNode(nodeIndex,centerX,centerY,radius,2.0);
    obstacles.add(obstacle);
    
    addToGrid(obstacle);
  }

  private void addToGrid(ObstacleNode circle)
  {
    // Registers the circle in every cell overlapped by its bounding square, clamped to the grid,
    // so one obstacle can appear in several cells.
    int startCol = Math.max(0,(int)( (circle.centerX-circle.radius-gridBounds.x)/cellWidth));
    int startRow = Math.max(0,(int)( (circle.centerY-circle.radius-gridBounds.y)/cellHeight));
    int endCol = Math.min(gridColumns-1,(int)( (circle.centerX+circle.radius-gridBounds.x)/cellWidth));
    int endRow = Math.min(gridRows-1,(int)( (circle.centerY+circle.radius-gridBounds.y)/cellHeight));

    for(int row = startRow; row<=endRow; ++row)
    {
      ArrayList[] gridRow = grid[row];
      for(int col = startCol; col<=endCol; ++col)
      {
        ArrayList cell = gridRow[col];
        cell.add(circle);
      }
    }
  }
  
  /**
   * Check if segment from p1 to p2 intersects any obstacle.
   * Excludes source and target node obstacles.
   */
  private boolean intersectsObstacle(double x1, double y1, double x2, double y2, int sourceIdx, int targetIdx)
  {
    // Looks only at cells around the segment's bounding box widened by margin; any obstacle whose
    // circle is entered by the segment, excluding the two given node indices, yields true.
    double dx = x2-x1;
    double dy = y2-y1;
    double length = Math.sqrt(dx*dx+dy*dy);
    
    int startCol = (int)Math.floor( (Math.min(x1,x2)-gridBounds.x-margin)/cellWidth);
    int startRow = (int)Math.floor( (Math.min(y1,y2)-gridBounds.y-margin)/cellHeight);
    // The +1 makes the end indices exclusive, and the clamps below keep them within the grid.
    int endCol = (int)Math.floor( (Math.max(x1,x2)-gridBounds.x+margin)/cellWidth)+1;
    int endRow = (int)Math.floor( (Math.max(y1,y2)-gridBounds.y+margin)/cellHeight)+1;
    
    startCol = Math.max(0,startCol);
    startRow = Math.max(0,startRow);
    endCol = Math.min(endCol,grid[0].length);
    endRow = Math.min(endRow,grid.length);
    
    // A fresh stamp marks obstacles already tested in this query, since an obstacle listed in
    // several cells would otherwise be tested repeatedly.
    ++visitStamp;

    for(int row = startRow; row<endRow; ++row)
    {
      ArrayList[] gridRow = grid[row];
      for(int col = startCol; col<endCol; ++col)
      {
        ArrayList cell = gridRow[col];
        for(int i = cell.size()-1; i>=0; --i)
        {
          ObstacleNode circle = (ObstacleNode)cell.get(i);
          
          if(circle.lastStamp!=visitStamp)
          {
            circle.lastStamp = visitStamp;
            
            if(circle.index==sourceIdx||circle.index==targetIdx)
              continue; // skip source/target obstacles
            
            double relX = circle.centerX-x1;
            double relY = circle.centerY-y1;
            // Signed distance of the circle center's foot point along the segment, measured from
            // the first point.
            double projection = (relX*dx+relY*dy)/length;
            // offset of the center from the line through both points
            double projX = relX-projection/length*dx;
            double projY = relY-projection/length*dy;
            double perpDist = Math.sqrt(projX*projX+projY*projY);
            
            // A center farther from the infinite line than the radius cannot touch the segment.
            if(perpDist>circle.radius)
              continue;
            
            double distP1 = Math.sqrt(relX*relX+relY*relY);
            // Either endpoint inside the circle counts as a hit, even when the foot point lies
            // outside the segment.
            if(distP1<circle.radius)
              return true;
            
            double relX2 = circle.centerX-x2;
            double relY2 = circle.centerY-y2;
            double distP2 = Math.sqrt(relX2*relX2+relY2*relY2);
            if(distP2<circle.radius)
              return true;
            
            // Otherwise the segment hits only when the foot point lies within it.
            if(projection>=0&&projection<length&&perpDist<circle.radius)
              return true;
          }
        }
      }
    }
    
    return false;
  }
  
  // ============================================================
  // Force-directed algorithm
  // ============================================================
  
  /** Set parameters based on spacing value. */
  private void updateParameters(double spacing)
  {
    // For spacing 10 this gives stepSize 2.0, maxSpeed 6, margin 120, repulsionRangeSq 400 and
    // springLimitSq 25.
    this.stepSize = 1.5+spacing*0.05;
    this.spacing = spacing;
    this.maxSpeed = spacing*0.6;
    this.minSpeed = 0.1;
    
    this.repulsionRangeSq = 2*spacing;
    this.repulsionRangeSq *= this.repulsionRangeSq;
    
    this.springLimitSq = 0.5*spacing;
    this.springLimitSq *= this.springLimitSq;

    this.margin = 2*spacing+100.0;
  }
  
  /** Release the routing state after all edges are routed. */
  private void clearState()
  {
    // obstacles and gridBounds are kept; the next route call replaces them.
    graph = null;
    routeList = null;
    grid = null;
    nodePool = null;
  }

  /**
   * Routes a single edge: starts from its current path and, if that path
   * crosses an obstacle, relaxes it with a force-directed simulation on
   * successively finer spacings.
   */
  private void routeEdge(Edge edge)
  {
    // The endpoint indices are stored in fields because intersectsObstacle callers and
    // computeRepulsion exclude those two obstacles.
    Node2 source = edge.source();
    Node2 target = edge.target();
    sourceIndex = source.index();
    targetIndex = target.index();
    
    Diagram diagram = graph.diagram(edge);

    routeList.clear();
    
    // endpoint coordinates: node centers plus the diagram's offsets
    Point2 sourcePt = diagram.sourceOffset();

    Bounds bs = graph.getBounds(target);
    sourcePt = new Point2(bs.x()+bs.width()*0.5+sourcePt.x,bs.y()+bs.height()*0.5+sourcePt.y);
    
    Point2 targetPt = diagram.targetOffset();
    bs = graph.getBounds(source);
    targetPt = new Point2(bs.x()+bs.width()*0.5+targetPt.x,bs.y()+bs.height()*0.5+targetPt.y);
    
    // start with a coarse spacing and the existing bends
    int shift = 6;
    // The user spacing is saved here and restored at the end, because the passes below overwrite
    // this.spacing.
    double minSpacing = this.spacing;
    
    // Starts 64 times coarser: a user spacing of 10 begins at 640.
    this.spacing = minSpacing*(1<<shift);
    updateParameters(this.spacing);
    
    energy = 0.0;
    RouteNode srcNode = newNode(sourcePt.x,sourcePt.y);
    srcNode.listNode = routeList.addFirst(srcNode);

    if(diagram.pointCount()>0)
    {
      Point2 lastP = new Point2(sourcePt.x,sourcePt.y);
      // Walks the diagram's bends from last to first and keeps a bend only when its squared
      // distance from the last kept point is at least minSpacing+20; with spacing 10 that means a
      // distance of about 5.5. With routeEdges off every bend is kept.
      for(int i = diagram.pointCount()-1; i>=0; --i)
      {
        Point2 currentP = diagram.point(i);
        if(!routeEdges||Point2.squaredDistance(lastP,currentP)>=minSpacing+20.0)
        {
          RouteNode bendNode = newNode(currentP.x,currentP.y);
          bendNode.listNode = routeList.addLast(bendNode);
          lastP = currentP;
        }
      }
    }
    
    RouteNode trgNode = newNode(targetPt.x,targetPt.y);
    trgNode.listNode = routeList.addLast(trgNode);
    
    // check if existing route is valid
    boolean needsRerouting = false;
    
    if(forceRerouting)
    {
      needsRerouting = true; // always reroute
    }
    else
    {
      // Tests each consecutive pair of route points; the first blocked segment is enough to
      // trigger rerouting.
      ListCell lastCell = routeList.tail();
      for(ListCell cell = routeList.head(); cell!=lastCell; cell = cell.next())
      {
        RouteNode river = (RouteNode)cell.value();
        RouteNode nextNode = (RouteNode)cell.next().value();
        if(intersectsObstacle(river.x, river.y, nextNode.x, nextNode.y, sourceIndex, targetIndex))
        {
          needsRerouting = true;
          break;
        }
      }
    }
    
    if(needsRerouting)
    {
      // refine the spacing until the route has at least 8 nodes
      while(routeList.size()<8&&shift>0)
      {
        // Each step halves the spacing and subdivides the route, stopping once it has 8 points or
        // the spacing is back to the user value.
        --shift;
        this.spacing = minSpacing*(1<<shift);
        updateParameters(this.spacing);
        subdivideEdges(this.spacing);
      }
      
      // after the first pass, every finer spacing subdivides the route again
      boolean forceRecompute = false;
      ForceVector vec = new ForceVector();
      initSpeeds(stepSize);
      
      // At least one refinement pass always follows the current spacing.
      int startShift = Math.max(shift, 1);
      int shiftIdx = startShift;
      double stopLength = Math.max(10.0, minSpacing * 0.2);
      
      // With user spacing 10 and startShift 3, the passes run at spacings 80, 40 and 20 (shiftIdx
      // ending at 2, 1, 0), and the loop stops when 10 is not greater than stopLength 10.
      while(minSpacing*(1<<shiftIdx)>stopLength&&shiftIdx>=0)
      {
        if(forceRecompute)
        {
          this.spacing = minSpacing*(1<<shiftIdx);
          updateParameters(this.spacing);
          subdivideEdges(this.spacing);
          initSpeeds(stepSize);
        }
        forceRecompute = true;
        --shiftIdx;
        
        // Finer passes get more rounds: shiftIdx 2 allows 110 extra rounds after the first 30,
        // shiftIdx 0 allows 150.
        int iterations = 150-shiftIdx*20;
        int attempts = 30;
        
        while(true)
        {
          // after the first 30 rounds, stop once the mean energy is low enough
          if(attempts--<=0)
          {
            if(iterations--<=0)
              break;
            // The stop threshold grows with coarseness: at shiftIdx 2 the mean energy per point
            // must fall below 4.8.
            if((energy/routeList.size())<SPREAD_FACTOR*(shiftIdx+2))
              break;
          }
          
          if(routeList.size()>2)
          {
            ListCell end = routeList.tail();
            
            RouteNode r0 = (RouteNode)routeList.head().value();
            // The head's force is zeroed because the first inner point's computeRepulsion adds
            // into its predecessor.
            r0.reserved = 0.0;
            r0.forceY = 0.0;
            r0.forceX = 0.0;
            
            // calculate repulsive forces
            for(ListCell cur = routeList.head().next(); cur!=null; cur = cur.next())
            {
              RouteNode node = (RouteNode)cur.value();
              // The front-to-back order matters: each call overwrites its point's force, then the
              // next call adds its segment's force to it; the tail is included so the last segment
              // also contributes.
              computeRepulsion(node);
            }
            
            // update speed/direction for intermediate nodes
            for(ListCell cur = routeList.head().next(); cur!=end; cur = cur.next())
            {
              RouteNode node = (RouteNode)cur.value();
              // Spring, repulsion and noise are combined for each inner point before any point
              // moves, so all forces come from the same positions.
              double speedLimit = computeForce(node,vec);
              updateNode(node,vec,speedLimit);
            }
            
            // move nodes
            for(ListCell cur = routeList.head().next(); cur!=end; cur = cur.next())
            {
              RouteNode node = (RouteNode)cur.value();
              moveNode(node);
            }
          }
          
          // A route of just the two endpoints has nothing to move, so the loop ends after its next
          // check.
          if(routeList.size()<3)
            iterations = 0;
        }
      }
    }
    
    // Old bends are cleared first; only the inner route points are written back, since the
    // endpoints come from the nodes.
    diagram.clearPoints();
    
    if(routeList.size()>2)
    {
      removeCollinear();
    }
    
    // store result in diagram  
    if(routeList.size()>2)
    {
      ListCell end = routeList.tail();
      ListCell cur = routeList.head().next();
      while(cur!=end)
      {
        RouteNode node = (RouteNode)cur.value();
        
        diagram.addPoint(node.x,node.y);
        cur = cur.next();
      }
    }
    
    // All route points go back to the pool and the user spacing is restored for the next edge.
    releaseNodes();
    this.spacing = minSpacing;
  }
  
  /**
   * Remove collinear bendpoints from route.
   * A point is dropped when the following point lies almost on the line
   * through the previous point and this one.
   */
  private void removeCollinear()
  {
    // Routes of two points have no bends to drop.
    if(routeList.size()<3)
      return;
    
    ListCell prev = routeList.head();
    RouteNode prevNode = (RouteNode)prev.value();
    double px = prevNode.x;
    double py = prevNode.y;
    
    // track [cur, next] pair; remove cur if next is collinear with prev and cur
    ListCell cur = prev.next();
    RouteNode curNode = (RouteNode)cur.value();
    double cx = curNode.x;
    double cy = curNode.y;
    
    for(ListCell next = cur.next(); next!=null; next = next.next())
    {
      RouteNode nextNode = (RouteNode)next.value();
      
      // vector from prev to current
      double dx = cx-px;
      double dy = cy-py;
      
      double nx = nextNode.x;
      double ny = nextNode.y;
      
      // vector from prev to next
      double nextDx = nx-px;
      double nextDy = ny-py;
      
      // project next onto the line
      double t = -(nextDx*dx+nextDy*dy)/(dx*dx+dy*dy);
      
      // offset of next from the line
      double lx = nextDx+t*dx;
      double ly = nextDy+t*dy;
      
      // if close enough to line, remove current
      if(lx*lx+ly*ly<0.25)
      {
        // A point is dropped when the next point lies within 0.5 of the line through the previous
        // and current points: prev (0,0), cur (10,0), next (20,0.3) gives an offset of 0.3,
        // squared 0.09, so cur goes to the pool. The previous point stays as anchor, so long runs
        // of nearly straight points collapse.
        recycleNode((RouteNode)routeList.removeAfter(next.prev()));
        
        // current was removed, so prev remains, and next becomes current
        cx = nx;
        cy = ny;
      }
      else
      {
        // keep current, move to next
        px = cx;
        py = cy;
        cx = nx;
        cy = ny;
      }
    }
  }
  
  /**
   * Reuses a pooled RouteNode when one is available, resetting its simulation state; listNode is
   * set by the caller after insertion.
   */
  private RouteNode newNode(double x, double y)
  {
    if(nodePool.size()>0)
    {
      RouteNode node = (RouteNode)nodePool.pop();
      node.reset();
      node.x = x;
      node.y = y;
      return node;
    }
    else
    {
      return new RouteNode(x,y);
    }
  }

  private void recycleNode(RouteNode node)
  {
    nodePool.push(node);
  }
  
  private void releaseNodes()
  {
    // Moves every point of the current route into the pool; routeEdge clears the list before the
    // next edge.
    nodePool.pushAll(routeList);
  }
  
  /**
   * Resets every inner point and gives it the same start speed; the endpoints are never moved.
   */
  private void initSpeeds(double speed)
  {
    ListCell end = routeList.tail();
    
    ListCell cur = routeList.head().next();
    while(cur!=end)
    {
      RouteNode node = (RouteNode)cur.value();
      node.reset();
      node.speed = speed;
      cur = cur.next();
    }
    
    // With 10 points and speed 2.0, energy starts at 2.4+8*4=34.4, matching what updateNode adds
    // and removes per point.
    energy = 2.4+(routeList.size()-2)*(speed*speed);
  }
  
  /**
   * Each original segment is split once: new points are inserted before cur, and cur.next() then
   * skips to the next original point.
   */
  private void subdivideEdges(double spacing)
  {
    ListCell cur = routeList.head().next();
    while(cur!=null)
    {
      RouteNode prev = (RouteNode)cur.prev().value();
      RouteNode next = (RouteNode)cur.value();
      
      insertNodes(prev,next,spacing);
      cur = cur.next();
    }
  }
  
  /**
   * A segment longer than spacing gets evenly spaced points, capped at 10. For distance 50 and
   * spacing 20, ceil(2.5)-1=2 points are placed at one third and two thirds.
   */
  private void insertNodes(RouteNode first, RouteNode second, double spacing)
  {
    double dx = second.x-first.x;
    double dy = second.y-first.y;
    double dist = Math.sqrt(dx*dx+dy*dy);
    
    if(dist>spacing)
    {
      int numNodes = Math.min(10,(int)Math.ceil(dist/spacing)-1);
      double stepX = dx/(numNodes+1);
      double stepY = dy/(numNodes+1);
      
      double x = first.x+stepX;
      double y = first.y+stepY;
      
      for(int i = 0; i<numNodes; ++i)
      {
        RouteNode newNode = newNode(x,y);
        newNode.listNode = routeList.insertBefore(newNode,second.listNode);
        x += stepX;
        y += stepY;
      }
    }
  }
  
  /**
   * Sums an obstacle force on the segment from the previous point to this one, stores it as this
   * point's force and adds the same amount to the previous point. A segment shorter than 1e-6 gets
   * no obstacle force, and this point's force is set to zero.
   */
  private void computeRepulsion(RouteNode node)
  {
    // One stamp per segment keeps an obstacle listed in several cells from being counted twice.
    ++visitStamp;  // new visit pass for obstacles
    
    RouteNode prev = (RouteNode)node.listNode.prev().value();
    
    double forceX = 0.0;
    double forceY = 0.0;
    
    double dx = node.x-prev.x;
    double dy = node.y-prev.y;
    double dist = Math.sqrt(dx*dx+dy*dy);
    
    if(dist>1e-6)
    {
      double invDist = 1.0/dist;
      double dirX = dx*invDist;
      double dirY = dy*invDist;
      
      // find cells between prev and node, check obstacles for repulsion
      int startCol = (int)Math.floor( (Math.min(node.x, prev.x)-gridBounds.x-margin)/cellWidth);
      int startRow = (int)Math.floor( (Math.min(node.y, prev.y)-gridBounds.y-margin)/cellHeight);
      int endCol = (int)Math.floor( (Math.max(node.x, prev.x)-gridBounds.x+margin)/cellWidth)+1;
      int endRow = (int)Math.floor( (Math.max(node.y, prev.y)-gridBounds.y+margin)/cellHeight)+1;
      
      startCol = Math.max(0,startCol);
      startRow = Math.max(0,startRow);
      endCol = Math.min(endCol,grid[0].length);
      endRow = Math.min(endRow,grid.length);
      
      for(int row = startRow; row<endRow; ++row)
      {
        ArrayList[] gridRow = grid[row];
        for(int col = startCol; col<endCol; ++col)
        {
          ArrayList cell = gridRow[col];
          for(int i = cell.size()-1; i>=0; --i)
          {
            ObstacleNode circle = (ObstacleNode)cell.get(i);
            
            if(circle.lastStamp!=visitStamp)
            {
              circle.lastStamp = visitStamp;
              
              if(circle.index==sourceIndex||circle.index==targetIndex)
                continue; // skip source/target
              
              double distToPrev = Math.sqrt( (circle.centerX-prev.x)*(circle.centerX-prev.x)+
                      (circle.centerY-prev.y)*(circle.centerY-prev.y));
              double distToNode = Math.sqrt( (circle.centerX-node.x)*(circle.centerX-node.x)+
                      (circle.centerY-node.y)*(circle.centerY-node.y));
              
              // For segments shorter than margin, obstacles whose borders are more than margin
              // away from both segment ends are ignored.
              if(dist<margin&&distToPrev>margin+circle.radius&&distToNode>margin+circle.radius)
                continue; // skip too far obstacles
              
              double relX = circle.centerX-prev.x;
              double relY = circle.centerY-prev.y;
              double projection = (relX*dx+relY*dy)/dist;
              double normX = relX-projection/dist*dx;
              double normY = relY-projection/dist*dy;
              
              // normal from center to edge
              double distSq = Math.sqrt(normX*normX+normY*normY);
              // A center exactly on the line gets a normal perpendicular to the segment direction
              // and a tiny distance, avoiding division by zero.
              if(distSq==0.0)
              {
                normX = dirY;
                normY = -dirX;
                distSq = 1e-5;
              }
              else
              {
                // The normal is flipped to point from the circle center toward the line, so
                // powerRecovery pushes the segment away.
                normX *= -1.0/distSq;
                normY *= -1.0/distSq;
              }
              
              // distances measured from the obstacle's border
              double leftX;
              double powerRecovery;
              if(distSq>0.0)
              {
                // The three cases place the circle center before the previous point, beyond this
                // point, or alongside the segment; in each, distances are measured from the
                // circle's border, and a tiny factor replaces the distance when the border already
                // reaches the segment.
                if(projection<0.0)
                {
                  // obstacle before prev
                  if(circle.radius<distToPrev)
                  {
                    leftX = -projection+projection*circle.radius/distToPrev;
                    distSq *= (1.0-circle.radius/distToPrev);
                  }
                  else
                  {
                    leftX = -projection+projection*0.999999;
                    distSq *= 1.0000000000287557e-06;
                  }
                }
                else if(projection>dist)
                {
                  // obstacle beyond node
                  if(circle.radius<distToNode)
                  {
                    leftX = -projection+(projection-dist)*circle.radius/distToNode;
                    distSq *= (1.0-circle.radius/distToNode);
                  }
                  else
                  {
                    leftX = -projection+(projection-dist)*0.999999;
                    distSq *= 1.0000000000287557e-06;
                  }
                }
                else
                {
                  // obstacle within line segment
                  leftX = -projection;
                  if(circle.radius<distSq)
                  {
                    distSq -= circle.radius;
                  }
                  else
                  {
                    distSq *= 1.0000000000287557e-06;
                  }
                }
              }
              else
              {
                distSq = 1.0e-7*(distSq+circle.radius);
                leftX = -projection;
              }
              
              // leftX and rightX are the segment ends' positions along the line relative to the
              // foot point, and distSq acts as the perpendicular depth.
              double rightX = leftX+dist;
              double depthSq = distSq*distSq;
              double leftDistSq = leftX*leftX;
              double rightDistSq = rightX*rightX;
              double distToLeft = Math.sqrt(leftDistSq+depthSq);
              double distToRight = Math.sqrt(rightDistSq+depthSq);
              
              // repulsion acts along the segment and powerRecovery along the normal, both scaled
              // by the obstacle weight; closer obstacles give larger values through the inverse
              // distances.
              double repulsion = circle.weight*(1.0/distToLeft-1.0/distToRight);
              powerRecovery = circle.weight*(distSq*(rightX/(depthSq*distToRight)-leftX/(depthSq*distToLeft)));
              
              forceX += dirX*repulsion+normX*powerRecovery;
              forceY += dirY*repulsion+normY*powerRecovery;
            }
          }
        }
      }
      
      // The previous point receives the same force, so both ends of a segment are pushed.
      prev.forceX += forceX;
      prev.forceY += forceY;
    }
    
    node.forceX = forceX;
    node.forceY = forceY;
  }
  
  /**
   * Pulls the point toward both neighbours with three times their offsets, adds its obstacle force
   * and a random offset from random.nextDouble(-0.5,0.5) per axis. Neighbours at (0,0) and (10,0)
   * around a point at (5,2) with no obstacle force give (0,-12) before the offsets.
   */
  private double computeForce(RouteNode node, ForceVector vector)
  {
    RouteNode node1 = (RouteNode)node.listNode.prev().value();
    
    double forceX1 = node1.x-node.x;
    double forceY1 = node1.y-node.y;
    forceX1 *= 3.0;
    forceY1 *= 3.0;
    
    RouteNode node2 = (RouteNode)node.listNode.next().value();
    double forceX2 = node2.x-node.x;
    double forceY2 = node2.y-node.y;
    forceX2 *= 3.0;
    forceY2 *= 3.0;
    
    double totalForceX = forceX1+forceX2+node.forceX;
    double totalForceY = forceY1+forceY2+node.forceY;
    
    double rand = random.nextDouble(-0.5,0.5); // small noise to avoid lock-up
    totalForceX += rand;
    
    rand = random.nextDouble(-0.5,0.5); // small noise to avoid lock-up
    totalForceY += rand;
    
    vector.dx = totalForceX;
    vector.dy = totalForceY;
    
    // The force magnitude is returned and passed to updateNode, which stores it as the direction
    // length.
    return Math.sqrt(totalForceX*totalForceX+totalForceY*totalForceY);
  }
  
  /**
   * Ignores forces of length 1e-05 or less. Otherwise it stores the new force direction, computes
   * the cosine to the previous one, and adjusts the speed: by 0.45 times that cosine when its sign
   * matches the previous cosine, by 0.15 times it otherwise. The speed is then clamped to
   * [minSpeed, maxSpeed] and energy is updated by the change in squared speed.
   */
  private void updateNode(RouteNode node, ForceVector vector, double lengthSq)
  {
    if(lengthSq>1e-05)
    {
      node.prevLengthOld = node.prevLength;
      node.prevDirX = node.dirX;
      node.prevDirY = node.dirY;
      node.dirX = vector.dx;
      node.dirY = vector.dy;
      
      node.prevLength = lengthSq;
      
      // acceleration/deceleration based on direction change
      double cosine = (node.dirX*node.prevDirX+node.dirY*node.prevDirY)/(node.prevLength*node.prevLengthOld);
      energy -= node.speed*node.speed;
      
      if(node.cosine*cosine>0.0)
      {
        // same sign: accelerate or decelerate
        node.speed += cosine*0.45;
      }
      else
      {
        node.speed += cosine*(0.15);
      }
      
      if(node.speed>maxSpeed)
        node.speed = maxSpeed;
      else if(node.speed<minSpeed)
        node.speed = minSpeed;

      energy += node.speed*node.speed;
      node.cosine = cosine;
    }
  }
  
  /**
   * Dividing speed by the stored force length moves the point exactly speed units along the force
   * direction.
   */
  private void moveNode(RouteNode node)
  {
    if(node.prevLength>0.0)
    {
      double step = node.speed/node.prevLength;
      if(step>0.0)
      {
        node.x += (step*node.dirX);
        node.y += (step*node.dirY);
      }
    }
  }
  
  /*=============================================================
   *                     Getters and setters
   *=============================================================*/
  
  public Layouter getDelegate()
  {
    return delegate;
  }
  
  public void setDelegate(Layouter delegate)
  {
    this.delegate = delegate;
  }
  
  public double getSpacing()
  {
    return spacing;
  }
  
  public void setSpacing(double spacing)
  {
    // Takes effect on the next route call, when initGrid and routeEdge read it.
    this.spacing = spacing;
  }
  
  public boolean getForceRouting()
  {
    return forceRouting;
  }
  
  public void setForceRouting(boolean forceRerouting)
  {
    this.forceRouting = forceRerouting;
  }
  
  public boolean getForceRerouting()
  {
    return forceRerouting;
  }
  
  public void setForceRerouting(boolean forceRerouting)
  {
    this.forceRerouting = forceRerouting;
  }

  /**
   * Creates a layout stage that enlarges the nodes by the spacing while
   * its delegate runs.
   * @return A <code>CoreLayouter</code> implementation.
   */
  public CoreLayouter createStage()
  {
    // The stage has no delegate until setDelegate is called on it, and without one its route does
    // nothing.
    return new SizeAdjustingStage();
  }

  /**
   * Layouter that sets the node bounds to a square including the
   * spacing around it before invoking some delegate layout algorithm, thus
   * influencing the node-node distance implicitly.
   */
  private final class SizeAdjustingStage implements CoreLayouter
  {
    private Layouter delegate;

    public boolean canLayout(LayoutGraph layoutGraph)
    {
      return delegate==null||delegate.canLayout(layoutGraph);
    }

    public void route(LayoutGraph layoutGraph)
    {
      // Refers to the stage's own delegate, not the router's.
      Layouter delegate = getDelegate();
      if(delegate!=null)
      {
        // Original width and height of each node are stored at index*2 and index*2+1 so they can
        // be restored after the delegate runs.
        double[] array = new double[layoutGraph.nodeCount()*2];

        for(NodeCursor nc = layoutGraph.nodes(); nc.valid(); nc.next())
        {
          Node2 node = nc.node();
          int nidx = node.index()<<1;
          Bounds b = layoutGraph.getBounds(nc.node());
          array[nidx++] = b.width();
          array[nidx] = b.height();

          // Each node becomes a square around its center with side equal to its diagonal plus 2.5
          // times the router spacing: 30 by 40 with spacing 10 gives 50+25=75.
          double size = Math.sqrt(b.width()*b.width()+b.height()*b.height())+2.5*OrganicEdgeRouter.this.spacing;
          double ox = b.x()+b.width()*0.5;
          double oy = b.y()+b.height()*0.5;
          b.setSize(size,size);
          b.setLocation(ox-size*0.5,oy-size*0.5);
        }
        delegate.route(layoutGraph);

        for(NodeCursor nc = layoutGraph.nodes(); nc.valid(); nc.next())
        {
          Node2 node = nc.node();
          int nidx = node.index()<<1;
          Bounds b = layoutGraph.getBounds(nc.node());
          double ox = b.x()+b.width()*0.5;
          double oy = b.y()+b.height()*0.5;
          // Original sizes are restored around the centers the delegate chose, so only positions
          // survive the enlargement.
          b.setSize(array[nidx],array[nidx+1]);
          b.setLocation(ox-array[nidx]*0.5,oy-array[nidx+1]*0.5);
        }
      }
    }

    /**
     * Returns the delegate layouter.
     */
    public Layouter getDelegate()
    {
      return delegate;
    }

    /**
     * Sets the delegate layouter
     */
    public void setDelegate(Layouter delegate)
    {
      this.delegate = delegate;
    }
  }

  /**
   * Reusable holder for the force that computeForce writes and updateNode reads.
   */
  static class ForceVector
  {
    public double dx;
    public double dy;
  }
  
  /**
   * One point of the route polyline; the route list keeps them in order from source to target, and
   * listNode links each back to its cell for neighbour access.
   */
  static class RouteNode
  {
    public double x; // x position of node
    public double y; // y position of node
    
    public double dirX;   // newly computed force in horizontal direction
    public double dirY;   // newly computed force in vertical direction
    public double prevDirX;  // previously computed force in horizontal direction
    public double prevDirY;  // previously computed force in vertical direction
    public double forceX; // accumulated force in x direction
    public double forceY; // accumulated force in y direction
    
    public double reserved;  // never read
    public double prevLength;     // length of the current force vector
    public double prevLengthOld;     // length of the previous force vector
    public double speed;     // maximum node movement ("step size")
    /**
     * Cosine between the last two force directions; its sign decides in updateNode whether speed
     * changes by 0.45 or 0.15 times the new cosine.
     */
    public double cosine;
    public ListCell listNode;  // cell holding this node in the route list
    
    public RouteNode(double x, double y)
    {
      reset();
      
      this.x = x;
      this.y = y;
    }
    
    public void reset()
    {
      // Small nonzero lengths and y directions keep the first cosine and moveNode divisions away
      // from zero.
      this.prevLengthOld = 1.0e-6;
      this.cosine = 0.1;
      this.prevLength = 1.0e-6;
      this.forceX = 0.0;  // accumulators
      this.forceY = 0.0;
      this.reserved = 0.0;
      
      this.dirY = 0.0;
      this.dirX = 0.0;
      this.dirY = 1.0e-6;
      this.speed = 0.0; // initially set speed to 0
      
      this.prevDirX = 0.0;
      this.prevDirY = 1.0e-6;
    }
  }
  
  /**
   * A circle standing for one node; radius starts equal to baseRadius and may only shrink in
   * separateObstacles, while baseRadius keeps the unshrunk value.
   */
  static class ObstacleNode
  {
    public double centerX;
    public double centerY;
    public double radius;
    public double baseRadius;
    public double spacingF;
    public double paddingC;
    public double weight; // repulsion weight
    public int lastStamp;  // last visit stamp (to avoid duplicate checks)
    public int index;      // node index for source/target exclusion
    
    public ObstacleNode(int index,double centerX,double centerY,double radius,double weight)
    {
      this.centerX = centerX;
      this.centerY = centerY;
      this.index = index;
      this.radius = radius;
      this.baseRadius = radius;
      this.weight = weight;
      this.lastStamp = -1;
    }

  }
  
  /**
   * Orders obstacles by descending radius; equal radii compare as 0.
   */
  static class RadiusComparator implements Comparator
  {
    public int compare(Object obj1, Object obj2)
    {
      ObstacleNode circle1 = (ObstacleNode)obj1;
      ObstacleNode circle2 = (ObstacleNode)obj2;
      
      if(circle1.radius<circle2.radius)
        return 1;
      else if(circle1.radius>circle2.radius)
        return -1;
      else
        return 0;
    }
  }
  
  /**
   * Orders nodes by center x, then center y, so equal centers end up adjacent after sorting.
   */
  static class PositionComparator implements Comparator
  {
    private LayoutGraph graph;
    
    PositionComparator(LayoutGraph layoutGraph)
    {
      this.graph = layoutGraph;
    }
    
    public int compare(Object o1, Object o2)
    {
      Node2 n1 = (Node2)o1;
      Node2 n2 = (Node2)o2;
      
      Point2 c1 = graph.center(n1);
      Point2 c2 = graph.center(n2);
      
      if(c1.getX()<c2.getX())
        return -1;
      if(c1.getX()>c2.getX())
        return 1;
      if(c1.getY()<c2.getY())
        return -1;
      if(c1.getY()>c2.getY())
        return 1;
      else
        return 0;
    }
  }
}
