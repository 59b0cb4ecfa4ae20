package com.welneria.obf.diagram;

import com.welneria.obf.diagram.anim.Animation;
import com.welneria.obf.diagram.anim.AnimationEvent;
import com.welneria.obf.diagram.anim.AnimationListener;
import com.welneria.obf.diagram.anim.AnimationRunner;
import com.welneria.obf.diagram.anim.Animations;
import com.welneria.obf.diagram.geom.Box2;
import com.welneria.obf.diagram.geom.Point2;
import com.welneria.obf.diagram.geom.RectUtil;
import com.welneria.obf.diagram.graph.Edge;
import com.welneria.obf.diagram.graph.EdgeCursor;
import com.welneria.obf.diagram.graph.Graph;
import com.welneria.obf.diagram.graph.Node2;
import com.welneria.obf.diagram.graph.NodeCursor;
import com.welneria.labeling.placement.Bounds;
import com.welneria.labeling.placement.Connector2;
import com.welneria.labeling.placement.Diagram;
import com.welneria.labeling.placement.LabelStore;
import com.welneria.labeling.placement.PathFinder;
import com.welneria.labeling.placement.PlacementContext;
import com.welneria.obf.diagram.util.GeomUtil;
import com.welneria.obf.diagram.util.Logger;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/** Animates a graph view from its current layout to a target layout. */
public class AnimatedLayout implements Animation
{
  private static final long DEFAULT_DURATION = 300;

  private Node2 rootNode;

  private boolean autoFit;

  private boolean keepView;

  private long duration = DEFAULT_DURATION;

  private boolean interpolating = true;

  private LayoutState layoutState;


  /** Construct a new AnimatedLayout. */
  public AnimatedLayout()
  {
  }

  /**
   Constructor that sets up the layout model from the view
   containing the diagram and the LabelStore containing the desired
   layout.

   @param view graph diagram to layout.

   @param target LabelStore defining the target layout.
   */
  public AnimatedLayout(GraphComponent view, LabelStore target)
  {
    setupLayout(view, target);
  }

  /**
   Returns if interpolating positions; default is true.
   */
  public boolean getInterpolating()
  {
    return interpolating;
  }

  /**
   Controls whether position interpolation is applied.  The default
   is true.

   @param b Boolean value controlling position interpolation
   */
  public void setInterpolating(boolean b)
  {
    this.interpolating = b;
  }

  /**
   Returns the current animation duration.

   @return Animation duration in milliseconds
   */
  public long getDuration()
  {
    return duration;
  }

  /**
   Sets the time for which the app zooms and repositions the diagram
   to fit the new layout.  By default, this time is 300 milliseconds.
   Setting this to a smaller value make the animation go faster.

   @param l Animation duration in milliseconds
   */
  public void setDuration(long l)
  {
    this.duration = l;
  }

  /**
   Defines the node to focus on when performing a layout.

   @param n Node object to focus on.
   @see #setAutoFit(boolean)
   */
  public void setRootNode(Node2 n)
  {
    this.rootNode = n;
  }

  /**
   Returns whether the display zooms and pans to fit the resulting
   layout.
   */
  public boolean getAutoFit()
  {
    return autoFit;
  }

  /**
   Indicates that the display should zoom and pan to fit the
   resulting layout.  By default, this is false.
   */
  public void setAutoFit(boolean b)
  {
    this.autoFit = b;
  }

  public void initialize()
  {
    if (layoutState != null)
      layoutState.initialize();
  }

  /**
   Extends the given bounds by the nodes, edges and labels of the graph
   as placed in the given layout.
   */
  protected Rectangle2D computeBounds(Graph g, LabelStore laidOut,
                                             Rectangle2D bounds)
  {
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next())
    {
      Bounds b = laidOut.getNodeBounds(nc.node());
      // A negative width marks an empty rectangle. The first node's bounds replace it, so its old
      // origin is not included.
      if (bounds.getWidth() < 0.0)
        bounds.setFrame(b.getX(), b.getY(), b.getWidth(), b.getHeight());
      bounds.add(b.getX(), b.getY());
      bounds.add(b.getX() + b.getWidth(), b.getY() + b.getHeight());
      Connector2[] decorations = laidOut.getNodeDecorations(nc.node());
      if (decorations != null)
        for (int j = 0; j < decorations.length; j++)
        {
          Box2 bbox = decorations[j].getPlacer().getPlacement(
              decorations[j].getOrientedBox().getSize(), b,
              decorations[j].getModelParameter()).getBoundingBox();
          bounds.add(bbox.x, bbox.y);
          bounds.add(bbox.x + bbox.width, bbox.y + bbox.height);
        }
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next())
    {
      PlacementContext[] labels = laidOut.getEdgeLabels(ec.edge());
      Diagram layout = laidOut.getEdgeLayout(ec.edge());
      Bounds sb = laidOut.getNodeBounds(ec.edge().source());
      Bounds eb = laidOut.getNodeBounds(ec.edge().target());
      // Edge end points are offsets from the center of their node's bounds.
      bounds.add(sb.getX() + (sb.getWidth() * 0.5) + layout.getSourcePoint().x,
                        sb.getY() + (sb.getHeight() * 0.5) + layout.getSourcePoint().y);
      bounds.add(eb.getX() + (eb.getWidth() * 0.5) + layout.getTargetPoint().x,
                        eb.getY() + (eb.getHeight() * 0.5) + layout.getTargetPoint().y);
      for (int i = 0; i < layout.pointCount(); ++i)
      {
        Point2 pt = layout.getPoint(i);
        bounds.add(pt.x, pt.y);
      }
      if (labels != null)
        for (int i = 0; i < labels.length; i++)
        {
          Box2 bbox = labels[i].getPlacer().getPlacement(
              labels[i].getOrientedBox().getSize(), layout, sb, eb,
              labels[i].getModelParameter()).getBoundingBox();
          bounds.add(bbox.x, bbox.y);
          bounds.add(bbox.x + bbox.width, bbox.y + bbox.height);
        }
    }
    return bounds;
  }

  public void interpolate(double percent)
  {
    // perform the interpolation
    if (layoutState != null)
      layoutState.interpolate(percent);
  }

  public void dispose()
  {
    // notify layout state to clean up
    if (layoutState != null)
    {
      layoutState.dispose();
      // With no state, initialize, interpolate and runAnimation do nothing until setupLayout is
      // called again.
      layoutState = null;
    }
  }

  /** Call this to run the animation. */
  public void runAnimation()
  {
    // Without a layout state there is nothing to play. Otherwise, settings changed after
    // setupLayout are copied again before playing.
    if (this.layoutState == null)
      return;

    // ensure that the LayoutState gets the latest user settings
    applySettings();

    // get the graph for the listener
    GraphComponent view = this.layoutState.view;
    final GraphView graph = this.layoutState.graph;

    // create an AnimationRunner to run the animation
    AnimationRunner runner = new AnimationRunner();
    runner.addAnimationListener(view);
    runner.addAnimationListener(new AnimationListener()
    {
      public void animationPerformed(AnimationEvent evt)
      {
        // refresh the graph's views on event type 4
        if (evt.getType() == 4)
          graph.updateViews();
      }
    });

    // play either the wrapped animation or this one directly
    if (this.interpolating)
    {
      runner.play(Animations.wrap(this));
      return;
    }

    runner.play(this);
  }

  public void relayout(GraphComponent view, LabelStore target)
  {
    // configure an internal LayoutState using the given view
    // and target layout.
    setupLayout(view, target);

    // recompute layout and trigger a new animation
    runAnimation();
  }

  /**
   * Each call builds a new LayoutState, whose overlay records the graph's nodes and edges at this
   * moment.
   */
  protected void setupLayout(GraphComponent view, LabelStore target)
  {
    // configure an internal LayoutState using the given view
    // and target layout.
    this.layoutState = new LayoutState(view, target, this);

    // apply any end-user settings to the layout state
    applySettings();
  }

  private void applySettings()
  {
    this.layoutState.setKeepView(getKeepView());
    this.layoutState.setFocusNode(this.rootNode);
    this.layoutState.setInterpolating(getInterpolating());
    this.layoutState.setDuration(getDuration());
    this.layoutState.setAutoFit(getAutoFit());
  }

  /** Indicates whether the current view is kept instead of being fitted to the layout. */
  public boolean getKeepView()
  {
    return keepView;
  }

  /** Sets whether the current view is kept instead of being fitted to the layout. */
  public void setKeepView(boolean v)
  {
    this.keepView = v;
  }

  // model parameter holding a port offset that is blended between
  // a start and an end offset
  private final static class OffsetTracker implements ModelParameter
  {
    private final OffsetFactory factory;
    private final double originX;
    private final double originY;
    private final double axisX;
    private final double axisY;
    private double curX;
    private double curY;

    OffsetTracker(OffsetFactory factory, Point2 start, Point2 end)
    {
      this.factory = factory;
      this.originX = start.getX();
      this.originY = start.getY();
      this.curX = this.originX;
      this.curY = this.originY;
      this.axisX = end.getX();
      this.axisY = end.getY();
    }

    public PortModel getShape()
    {
      return this.factory;
    }

    void move(double a, double b)
    {
      // a and b are the weights of start and end. With start (0,10), end (20,10) and move(0.5,
      // 0.5), the offset is (10,10).
      this.curX = a*this.originX + b*this.axisX;
      this.curY = a*this.originY + b*this.axisY;
    }
  }

  // port model placing ports at the current offset of an OffsetTracker
  private final static class OffsetFactory implements PortModel
  {
    public ModelParameter createTracker(Point2 start, Point2 end)
    {
      return new OffsetTracker(this, start, end);
    }

    public ModelParameter createTrackerAt(NodeRealizer node, Point2 abspos)
    {
      Point2 relpos = new Point2(abspos.getX() - node.getX(),
                                         abspos.getY() - node.getY());
      // Start and end are the same, so the offset stays fixed whatever move is called with.
      return new OffsetTracker(this, relpos, relpos);
    }

    public Point2 position(NodePort port, ModelParameter param)
    {
      OffsetTracker tracker = (OffsetTracker) param;
      NodeRealizer node = port.getOwner();
      // The offset is relative to the owner's position, so the port follows the node while the
      // node is moved.
      return new Point2(node.getX() + tracker.curX,
                             node.getY() + tracker.curY);
    }
  }

  // holds the start state of the graph and blends it into the
  // target layout
  final static class LayoutState implements Animation
  {
    // layout store answering from the target layout for the elements
    // present at construction and from the graph for all others
    static final class LayoutOverlay implements LabelStore
    {
      private final Map nodeOverrides;
      private final Map edgeOverrides;
      private final GraphView baseGraph;
      private final LabelStore overlayLayout;

      LayoutOverlay(GraphView baseGraph, LabelStore overlayLayout)
      {
        this.baseGraph = baseGraph;
        this.overlayLayout = overlayLayout;
        // Weak keys with null values serve as a membership set that does not keep removed graph
        // elements alive.
        this.nodeOverrides = new WeakHashMap();
        for (NodeCursor nc = baseGraph.nodes(); nc.ok(); nc.next())
          nodeOverrides.put(nc.node(), null);
        this.edgeOverrides = new WeakHashMap();
        for (EdgeCursor ec = baseGraph.edges(); ec.ok(); ec.next())
          edgeOverrides.put(ec.edge(), null);
      }

      public Bounds getNodeBounds(Object key)
      {
        // Only elements present when the overlay was built are answered from the target layout;
        // elements added later are answered from the graph.
        if (! nodeOverrides.containsKey(key))
          return baseGraph.getNodeBounds(key);
        // If the target layout throws NullPointerException for a key, the graph's own data is used
        // instead.
        try
        {
          Bounds b = overlayLayout.getNodeBounds(key);
          return b;
        }
        catch (NullPointerException ex)
        { }
        return baseGraph.getNodeBounds(key);
      }

      public Diagram getEdgeLayout(Object key)
      {
        if (! edgeOverrides.containsKey(key))
          return baseGraph.getEdgeLayout(key);
        try
        {
          return overlayLayout.getEdgeLayout(key);
        }
        catch (NullPointerException ex)
        { }
        return baseGraph.getEdgeLayout(key);
      }

      public Connector2[] getNodeDecorations(Object key)
      {
        if (! nodeOverrides.containsKey(key))
          return baseGraph.getNodeDecorations(key);
        try
        {
          return overlayLayout.getNodeDecorations(key);
        }
        catch (NullPointerException ex)
        { }
        return baseGraph.getNodeDecorations(key);
      }

      public PlacementContext[] getEdgeLabels(Object key)
      {
        if (! edgeOverrides.containsKey(key))
          return baseGraph.getEdgeLabels(key);
        try
        {
          return overlayLayout.getEdgeLabels(key);
        }
        catch (NullPointerException ex)
        { }
        return baseGraph.getEdgeLabels(key);
      }

      public Rectangle getBounds()
      {
        Rectangle overlayBounds = overlayLayout.getBounds();
        // Elements added after construction are not part of the target layout, so their current
        // realizer bounds are added to the target bounds.
        for (NodeCursor nc = baseGraph.nodes(); nc.ok(); nc.next())
          if (! nodeOverrides.containsKey(nc.node()))
            baseGraph.getNodeRealizer(nc.node()).addBoundsTo(overlayBounds);
        for (EdgeCursor ec = baseGraph.edges(); ec.ok(); ec.next())
          if (! edgeOverrides.containsKey(ec.edge()))
            baseGraph.getEdgeRealizer(ec.edge()).addBoundsTo(overlayBounds);
        return overlayBounds;
      }
    }

    final LabelStore layoutView;
    final GraphView graph;
    int viewWidth, viewHeight;
    GraphComponent view;
    Point2D startCenter;
    double[] startX;
    double[] startY;
    double[] targetX;
    double[] targetY;
    boolean[] sizeChanged;
    double[][] offsetX;
    double[][] offsetY;
    Point2[] startPoints;
    Point2[] targetPoints;
    Point2D targetCenter;
    double progress;
    Node2 focusNode;
    boolean autoFit = false;
    boolean keepView = false;
    int[][] indexMap;
    Map pairMap;
    long duration;
    private boolean interpolating = true;
    private Animation animation;
    private final AnimatedLayout owner;

    /**
     Create the state for animating the graph of the given view into
     the given target layout.

     @param view view whose graph is animated
     @param targetLayout LabelStore containing final layout data
     @param owner layout used to compute the bounds
     */
    public LayoutState(GraphComponent view, LabelStore targetLayout,
                       AnimatedLayout owner)
    {
      this.owner = owner;
      this.graph = view.getModel();
      this.view = view;
      this.layoutView = new LayoutOverlay(this.graph, targetLayout);
      this.duration = DEFAULT_DURATION;
    }

    public boolean getInterpolating()
    {
      return this.interpolating;
    }

    public void setInterpolating(boolean v)
    {
      this.interpolating = v;
    }

    public long getDuration()
    {
      return this.duration;
    }

    public void setDuration(long v)
    {
      this.duration = v;
    }

    public void setFocusNode(Node2 node)
    {
      this.focusNode = node;
    }

    public boolean getAutoFit()
    {
      return this.autoFit;
    }

    public void setAutoFit(boolean v)
    {
      this.autoFit = v;
    }

    public void initialize()
    {
      // record the center of the screen before layout occurs
      this.startCenter = this.view.getViewOrigin();
      // reset progress value
      this.progress = 0.0;
      // remember the current units
      this.viewWidth = this.view.getHorizontalUnit();
      this.viewHeight = this.view.getVerticalUnit();
      // snapshot of the current node geometry
      int nodeIndex = 0;
      this.startX = new double[this.graph.nodeCount()];
      this.startY = new double[this.graph.nodeCount()];
      this.targetX = new double[this.graph.nodeCount()];
      this.targetY = new double[this.graph.nodeCount()];
      this.sizeChanged = new boolean[this.graph.nodeCount()];
      for (NodeCursor nc = this.graph.nodes(); nc.ok(); nc.next(), ++nodeIndex)
      {
        Node2 node = nc.node();
        Bounds layoutBounds = this.layoutView.getNodeBounds(nc.node());
        // store the current location and size
        this.startX[nodeIndex] = this.graph.getX(node);
        this.startY[nodeIndex] = this.graph.getY(node);
        // targetX and targetY hold the node's current width and height. interpolate blends from
        // them to the size of the target bounds.
        this.targetX[nodeIndex] = this.graph.getWidth(node);
        this.targetY[nodeIndex] = this.graph.getHeight(node);
        // Only nodes whose target size differs from the current one are resized during the
        // animation; the others are only moved.
        this.sizeChanged[nodeIndex] = (layoutBounds.getWidth() != this.targetX[nodeIndex] || layoutBounds.getHeight() != this.targetY[nodeIndex]);
        // apply the target label parameter right away
        Connector2[] decorations = this.layoutView.getNodeDecorations(node);
        // Only the first decoration's parameter is applied, to the node's label.
        if (decorations != null && decorations.length > 0)
          this.graph.getNodeRealizer(node).getLabel().setModelParameter(decorations[0].getModelParameter());
      }
      // snapshot of the current edge paths
      this.offsetX = new double[this.graph.edgeCount()][];
      this.offsetY = new double[this.graph.edgeCount()][];
      this.indexMap = new int[this.graph.edgeCount()][];
      this.startPoints = new Point2[this.offsetX.length];
      this.targetPoints = new Point2[this.offsetX.length];
      OffsetFactory offsetFactory = new OffsetFactory();
      this.pairMap = new LinkedHashMap();
      // The null key makes containsKey(null) true, so an edge end whose NodePort is null skips the
      // blocks below and no model parameter is read or replaced on it.
      pairMap.put(null, null);
      int edgeIndex = 0;
      Rectangle2D.Double nullrect = new Rectangle2D.Double();
      for (EdgeCursor ec = this.graph.edges(); ec.ok(); ec.next(), ++edgeIndex)
      {
        Edge edge = ec.edge();
        AbstractEdge edgeRealizer = this.graph.getEdgeRealizer(edge);
        edgeRealizer.addBoundsTo(nullrect);
        Diagram targetLayout = this.layoutView.getEdgeLayout(edge);
        if (targetLayout == null)
        {
          Logger.log("EdgeLayout is null! "+edge);
          continue;
        }
        int startBendCount = edgeRealizer.bendCount();
        int targetBendCount = targetLayout.pointCount();
        this.startPoints[edgeIndex] = edgeRealizer.getSourcePoint();
        this.targetPoints[edgeIndex] = edgeRealizer.getTargetPoint();
        NodePort trackerKey = NodePort.sourceOf(edgeRealizer);
        // A port shared by several edges is recorded only once, with its tracker built from the
        // first edge that reaches it. The map value keeps the port's original model parameter for
        // the final restore.
        if (!pairMap.containsKey(trackerKey))
        {
          pairMap.put(trackerKey, trackerKey.getModelParameter());
          trackerKey.setModelParameter(offsetFactory.createTracker(
              this.startPoints[edgeIndex], targetLayout.getSourcePoint()));
        }
        trackerKey = NodePort.targetOf(edgeRealizer);
        if (!pairMap.containsKey(trackerKey))
        {
          pairMap.put(trackerKey, trackerKey.getModelParameter());
          trackerKey.setModelParameter(offsetFactory.createTracker(
              this.targetPoints[edgeIndex], targetLayout.getTargetPoint()));
        }
        // With equal counts, each bend is paired with the target point at the same position.
        if (startBendCount == targetBendCount)
        {
          this.offsetX[edgeIndex] = new double[startBendCount];
          this.offsetY[edgeIndex] = new double[startBendCount];
          int pi = 0;
          for (BendIterator bc = edgeRealizer.bends(); bc.ok();
               bc.next(), ++pi)
          {
            Point2 ctr = targetLayout.getPoint(pi);
            this.offsetX[edgeIndex][pi] = ctr.getX()
                - bc.bend().getX();
            this.offsetY[edgeIndex][pi] = ctr.getY()
                - bc.bend().getY();
          }
        }
        else
        if (targetBendCount < startBendCount)
        {
          // build a mapping with the new indeces
          this.offsetX[edgeIndex] = new double[startBendCount];
          this.offsetY[edgeIndex] = new double[startBendCount];
          this.indexMap[edgeIndex] = new int[startBendCount];
          // -1 marks a start bend that no target point was matched to.
          Arrays.fill(this.indexMap[edgeIndex], -1);
          int sp = 0; // start point
          for (int pi = 0; pi < targetBendCount; ++pi)
          {
            Point2 ctr = targetLayout.getPoint(pi);
            // The search runs forward from the last match and leaves room for the targetBendCount
            // - pi - 1 points still to come. This keeps the mapping in path order and gives every
            // target point a distinct start bend.
            sp = findClosestIndex(ctr, edgeRealizer, sp, targetBendCount - pi - 1);
            this.indexMap[edgeIndex][sp] = pi; // map position indeces
            Bend bend = edgeRealizer.getBend(sp); // look up the bend
            this.offsetX[edgeIndex][sp] = ctr.getX() - bend.getX();
            this.offsetY[edgeIndex][sp] = ctr.getY() - bend.getY();
            ++sp; // advance to next bend
          }
          // move the unmapped bends onto the segments between mapped points
          int pi = -1;
          // Each mapped bend closes a run of unmapped bends; pi = -1 stands for the source end of
          // the edge.
          for (int qi = 0; qi < this.indexMap[edgeIndex].length; ++qi)
          {
            int pi2 = this.indexMap[edgeIndex][qi];
            if (pi2 > -1)
            {
              placeEdgePointsAlt(targetLayout, edgeRealizer,
                                 edgeIndex, pi, qi);
              pi = qi; // update position
            }
          }
          // The last run reaches to the target end, which placeEdgePointsAlt recognizes by
          // endIndex being equal to the edge's point count.
          placeEdgePointsAlt(targetLayout, edgeRealizer,
                             edgeIndex, pi, edgeRealizer.pointCount());
        }
        else
        {
          this.offsetX[edgeIndex] = new double[targetBendCount];
          this.offsetY[edgeIndex] = new double[targetBendCount];
          this.indexMap[edgeIndex] = new int[targetBendCount];
          Arrays.fill(this.indexMap[edgeIndex], -1);
          // associate each point of the existing path with the closest
          // target location
          int pi = 0;
          int pointCount = edgeRealizer.pointCount();
          for (int qq = 0; qq < pointCount; ++qq)
          {
            // Each existing point is matched to the nearest target point after the previous match,
            // reserving one target point for each existing point still to come.
            pi = findClosestIndex(edgeRealizer.getPoint(qq), targetLayout, pi,
                                  pointCount - qq - 1);
            this.indexMap[edgeIndex][pi] = qq; // assign mapping index
            ++pi;
          }
          // insert the missing bend points between the mapped points
          int qi = -1;
          for (int pi2 = 0; pi2 < this.indexMap[edgeIndex].length; ++pi2)
          {
            int qq = this.indexMap[edgeIndex][pi2];
            if (qq > -1)
            {
              placeEdgePoints(edgeRealizer, targetLayout,
                              edgeIndex, qi, pi2);
              qi = pi2; // update position
            }
          }
          // An endIndex equal to targetBendCount tells placeEdgePoints that the run ends at the
          // target node.
          placeEdgePoints(edgeRealizer, targetLayout,
                          edgeIndex, qi, targetBendCount);
          // construct interpolation factors for the path
          int bi = 0;
          // After the missing bends are inserted, bends and target points are paired by position,
          // as in the equal-count case.
          for (BendIterator bc = edgeRealizer.bends(); bc.ok();
               bc.next(), ++bi)
          {
            Point2 ctr = targetLayout.getPoint(bi);
            this.offsetX[edgeIndex][bi] = ctr.x - bc.bend().getX();
            this.offsetY[edgeIndex][bi] = ctr.y - bc.bend().getY();
          }
          // The mapping is needed only while inserting bends. With a null entry, this edge has one
          // offset per bend and no mapping.
          this.indexMap[edgeIndex] = null;
        }
        // apply the target label parameters right away
        PlacementContext[] startLabels = this.graph.getEdgeLabels(edge);
        PlacementContext[] targetLabels = this.layoutView.getEdgeLabels(edge);
        // Labels are matched by index, so the target array must be at least as long as the start
        // array.
        if (startLabels != null && targetLabels != null)
          for (int i = 0; i < startLabels.length; i++)
            startLabels[i].setModelParameter(targetLabels[i].getModelParameter());
      }
      // The null entry is dropped here because interpolate and the final restore iterate the keys,
      // cast them to NodePort and dereference them.
      this.pairMap.remove(null);
      // compute the target bounds
      Rectangle bounds;
      // determine the center of the viewing area
      if (this.focusNode != null)
      {
        // place the focus node on screen in target destination
        Bounds b = this.layoutView.getNodeBounds(this.focusNode);
        // A focus node takes precedence over autoFit and keepView; interpolate scrolls the view
        // linearly toward this target center.
        this.targetCenter = new Point2D.Double(
            b.getX() + b.getWidth() * 0.5,
            b.getY() + b.getHeight() * 0.5);
      }
      else if (this.autoFit)
      {
        // compute a new zoom level and center the entire area
        this.view.setUnits(21, 31);
        this.view.updateLayout();
        bounds = this.layoutView.getBounds();
        computeBounds(this.graph, this.layoutView, bounds);
        this.targetCenter = new Point2D.Double(
            bounds.getX() + bounds.getWidth() * 0.5,
            bounds.getY() + bounds.getHeight() * 0.5);
        // determine the target zoom and restore the previous view
        Rectangle oldBounds = this.view.getVisibleRect();
        // The view is fitted to the bounds only to read the resulting zoom. It is then restored,
        // so the zoom animation starts from the current view.
        double oldZoom = this.view.getZoom();
        this.view.setVisibleRect(bounds);
        double zoom = this.view.getZoom();
        this.view.setVisibleRect(oldBounds);
        this.view.setZoom(oldZoom);
        // create a zoom animation that will animated between the old center
        // at the current zoom level to the new center at the target zoom
        // level.
        this.animation = new ZoomAnimator(this.view).createAnimation(
            zoom, GeomUtil.toPoint(this.targetCenter), this.duration);
        // The animation is initialized now, so the zoom starts from the view as restored above.
        this.animation.initialize();
      }
      else if (keepView)
      {
        this.view.setUnits(21, 31);
        this.view.updateLayout();
      }
      else
      {
        // Without a focus node, autoFit or keepView, the view jumps at once to show the whole
        // target area.
        bounds = this.layoutView.getBounds();
        if (bounds != null)
        {
          // extend the bounds by the graph in its target layout
          computeBounds(this.graph, this.layoutView, bounds);
          this.view.setUnits(21, 31);
          this.view.updateLayout();
          // show the whole area
          this.view.setVisibleRect(bounds);
        }
      }
    }

    Rectangle2D computeBounds(Graph g, LabelStore overlay,
                              Rectangle2D inout)
    {
      // Delegating means an override of AnimatedLayout.computeBounds also changes the bounds used
      // for autoFit and for the full view.
      return this.owner.computeBounds(g, overlay, inout);
    }

    /**
     Inserts bends into the edge for the target points between two
     mapped indices, placed relative to the segment between the points
     at these indices.  Stops as soon as a bend cannot be created.
     */
    private void placeEdgePoints(AbstractEdge self, Diagram target,
                                 int edgeIndex, int startIndex,
                                 int endIndex)
    {
      // Adjacent indices have nothing strictly between them, so there is no bend to add.
      if (startIndex >= endIndex - 1)
        return;
      Point2 startPos;
      Point2 endPos;
      // -1 stands for the source end, whose position is the source point offset from the source
      // node's position.
      if (-1 == startIndex)
      {
        NodeRealizer node = self.getSourceRealizer();
        Point2 ctr = self.getSourcePoint();
        startPos = new Point2(ctr.getX() + node.getX(), ctr.getY() + node.getY());
      }
      else
        startPos = self.getPoint(this.indexMap[edgeIndex][startIndex]);
      if (target.pointCount() == endIndex)
      {
        NodeRealizer node = self.getTargetRealizer();
        Point2 ctr = self.getTargetPoint();
        endPos = new Point2(ctr.getX() + node.getX(), ctr.getY() + node.getY());
      }
      else
        endPos = self.getPoint(this.indexMap[edgeIndex][endIndex]);
      Point2 curPos;
      Bend cpath;
      // If the edge has no bends to anchor to, or the run ends at the target node, bends are
      // appended in target order. Otherwise they are inserted relative to the existing bend mapped
      // to the end index. Insertion stops at the first bend that cannot be created.
      if (self.bendCount() == 0 || target.pointCount() == endIndex)
      {
        // append the bends in the order of the target
        for (int si = startIndex + 1; si < endIndex; ++si)
        {
          curPos = target.getPoint(si);
          curPos = weightedPoint(curPos, startPos, endPos);
          if (self.appendBend(curPos.getX(), curPos.getY()) == null)
            break;
        }
      }
      else
      {
        // insert the bends relative to the bend at the end index
        cpath = self.getBend(this.indexMap[edgeIndex][endIndex]);
        for (int si = startIndex + 1; si < endIndex; ++si)
        {
          curPos = target.getPoint(si);
          curPos = weightedPoint(curPos, startPos, endPos);
          if (self.insertBend(
              curPos.getX(), curPos.getY(), cpath, 1) == null)
            break;
        }
      }
    }

    /**
     Computes the offsets that move the unmapped bends between two
     mapped indices onto the segment between the target points at
     these indices.
     */
    private void placeEdgePointsAlt(Diagram layout, AbstractEdge e,
                                    int edgeIndex, int startIndex,
                                    int endIndex)
    {
      if (startIndex >= endIndex - 1)
        return;
      Point2 startPos;
      Point2 endPos;
      // -1 stands for the source end. Its position comes from the target layout: the source point
      // offset from the center of the source node's target bounds.
      if (-1 == startIndex)
      {
        Bounds r = layoutView.getNodeBounds(e.getEdge().source());
        Point2 ctr = layout.getSourcePoint();
        startPos = new Point2(
            ctr.getX() + r.getX() + r.getWidth() * 0.5,
            ctr.getY() + r.getY() + r.getHeight() * 0.5);
      }
      else
        startPos = layout.getPoint(this.indexMap[edgeIndex][startIndex]);
      if (e.pointCount() == endIndex)
      {
        Bounds r = layoutView.getNodeBounds(e.getEdge().target());
        Point2 ctr = layout.getTargetPoint();
        endPos = new Point2(
            ctr.getX() + r.getX() + r.getWidth() * 0.5,
            ctr.getY() + r.getY() + r.getHeight() * 0.5);
      }
      else
        endPos = layout.getPoint(this.indexMap[edgeIndex][endIndex]);
      // Each unmapped bend gets the offset that carries it onto its projection on the target
      // segment, so it lies on that segment when the animation ends.
      for (int si = startIndex + 1; si < endIndex; ++si)
      {
        Bend cpath = e.getBend(si);
        Point2 newPos = interpolatePointAt(cpath.getX(), cpath.getY(),
                                                      startPos, endPos);
        this.offsetX[edgeIndex][si] = newPos.getX()
            - cpath.getX();
        this.offsetY[edgeIndex][si] = newPos.getY()
            - cpath.getY();
      }
    }

    /** Determine the bend with the closest layout point. */
    private int findClosestIndex(Point2 pos, Diagram layout,
                                 int sp, int stopBeforeEnd)
    {
      double minLength = Double.MAX_VALUE;
      int minIndex = sp;
      Point2 bpos;
      double dx, dy, dlensq;
      // The first bound keeps stopBeforeEnd points after any chosen index for later searches. With
      // pc 5, sp 1 and stopBeforeEnd 2, only indices 1 and 2 are examined. If no index qualifies,
      // sp is returned unchanged.
      for (int pi = sp, pc = layout.pointCount();
          pi + stopBeforeEnd < pc && pi < pc; ++pi)
      {
        bpos = layout.getPoint(pi);
        dx = pos.getX() - bpos.getX();
        dy = pos.getY() - bpos.getY();
        // Squared distance orders candidates the same way as distance, without a square root. The
        // strict comparison keeps the earliest index on ties.
        dlensq = dx * dx + dy * dy;
        if (minLength > dlensq)
        {
          minLength = dlensq;
          minIndex = pi;
        }
      }
      return minIndex;
    }

    /** Moves the graph to the given fraction of the way to the target layout. */
    public void interpolate(double percent)
    {
      double alt = 1.0 - percent;
      // Bends are moved by the change in progress, not set from a stored start. Their offsets
      // therefore add up to exactly one full offset only if progress starts at 0, as initialize
      // sets it. With an offset of 40, steps from 0 to 0.25 to 1 move a bend 10 and then 30. A
      // percent below the previous one gives a negative dp and moves the bends back.
      double dp = percent - this.progress;
      this.progress = percent;
      // Any percent of 1 or more takes the final branch.
      if (percent < 1.0)
      {
        // move all of the nodes towards their new positions
        int nodeIndex = 0;
        for (NodeCursor nc = this.graph.nodes(); nc.ok(); nc.next(), ++nodeIndex)
        {
          Bounds bounds = this.layoutView.getNodeBounds(nc.node());
          NodeRealizer realizer = this.graph.getNodeRealizer(nc.node());
          if (this.sizeChanged[nodeIndex])
            realizer.setSize(
              alt * this.targetX[nodeIndex] + percent * bounds.getWidth(),
              alt * this.targetY[nodeIndex] + percent * bounds.getHeight());
          // Location is blended from the recorded start: start x 10 and target x 50 at percent
          // 0.25 give 0.75*10 + 0.25*50 = 20.
          realizer.setLocation(
            alt * this.startX[nodeIndex] + percent * bounds.getX(),
            alt * this.startY[nodeIndex] + percent * bounds.getY());
        }
        // reset the edge start and end points
        int edgeIndex = 0;
        for (EdgeCursor ec = this.graph.edges(); ec.ok(); ec.next(), ++edgeIndex)
        {
          Diagram targetLayout = this.layoutView.getEdgeLayout(ec.edge());
          AbstractEdge realizer = this.graph.getEdgeRealizer(ec.edge());
          Point2 ctr = targetLayout.getSourcePoint();
          Point2 strt = this.startPoints[edgeIndex];
          realizer.getSourcePort().setLocation(
            alt*strt.getX() + percent*ctr.getX(),
            alt*strt.getY() + percent*ctr.getY());
          ctr = targetLayout.getTargetPoint();
          strt = this.targetPoints[edgeIndex];
          realizer.getTargetPort().setLocation(
            alt*strt.getX() + percent*ctr.getX(),
            alt*strt.getY() + percent*ctr.getY());
          // move the edge bend points
          int pi = 0;
          for (BendIterator bc = realizer.bends(); bc.ok();
               bc.next(), ++pi)
          {
            bc.bend().moveBy(dp*this.offsetX[edgeIndex][pi],
                                 dp*this.offsetY[edgeIndex][pi]);
          }
        }

        // Trackers are blended like the ports above, from their start offset to their target
        // offset. Ports therefore follow both the node's motion and the change of offset.
        for (Iterator iter = this.pairMap.keySet().iterator(); iter.hasNext(); )
        {
          NodePort key = (NodePort) iter.next();
          OffsetTracker tracker = (OffsetTracker) key.getModelParameter();
          tracker.move(alt, percent);
        }
      }
      else
      {
        // apply the target layout and restore the original port models
        PathFinder.applyLayout(this.graph, this.layoutView);
        for (Iterator iter = this.pairMap.entrySet().iterator(); iter.hasNext(); )
        {
          Map.Entry entry = (Map.Entry) iter.next();
          NodePort key = (NodePort) entry.getKey();
          ModelParameter mp = ((ModelParameter) entry.getValue()).getShape()
              .createTrackerAt(key.getOwner(), key.getPosition());
          key.setModelParameter(mp);
        }
      }
      // move the view center from the start center towards the
      // center of the focus node
      if (this.focusNode != null)
      {
        this.view.scrollTo(
            alt * this.startCenter.getX() + percent * this.targetCenter.getX(),
            alt * this.startCenter.getY() + percent * this.targetCenter.getY());
      }
      else if (this.autoFit && this.animation != null)
      {
        this.animation.interpolate(percent);
      }
    }

    /**
     * Restores the units saved by initialize, so initialize must have run before this.
     */
    public void dispose()
    {
      // clear the pointer dictionary
      this.pairMap = null;
      // clean up any animation associated with this
      if (this.animation != null)
        this.animation.dispose();
      // update the graph display
      this.view.refreshCanvas();
      this.view.updateCanvas();
      // restore old units
      this.view.setUnits(this.viewWidth, this.viewHeight);
      this.view.updateScrollBars();
      this.view.updateLayout();
    }

    private static Point2 weightedPoint(Point2 srcPos,
                                               Point2 startPos,
                                               Point2 endPos)
    {
      return RectUtil.projectOnSegment(srcPos.getX(),
                                           srcPos.getY(),
                                           startPos.getX(),
                                           startPos.getY(),
                                           endPos.getX(),
                                           endPos.getY());
    }

    private static Point2 interpolatePointAt(double nx, double ny,
                                                    Point2 a, Point2 b)
    {
      return RectUtil.projectOnSegment(nx, ny,
                                           a.getX(), a.getY(),
                                           b.getX(), b.getY());
    }

    /** Indicates whether the current view is kept instead of being fitted to the layout. */
    public boolean getKeepView()
    {
      return keepView;
    }

    /** Sets whether the current view is kept instead of being fitted to the layout. */
    public void setKeepView(boolean v)
    {
      this.keepView = v;
    }
  }
}
