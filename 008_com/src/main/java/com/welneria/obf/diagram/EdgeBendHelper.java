package com.welneria.obf.diagram;

/**
 * A helper class that provides bending services for <code>EdgeRealizer</code>s.
 */
class EdgeBendHelper
  {
  /**
   * Only static helpers are provided, so instances are never created.
   */
  private EdgeBendHelper()
    {
    }

  /**
   * Bends the first or last segment of an edge depending on the specified end.
   * This is done by simply placing a bend that acts as an origin for a new segment.
   * @param graph the graph to bend in the specified edge for.
   * @param edge the edge to be bent.
   * @param first a flag indicating whether the segment to bend starts at the source or target
   * node respectively.
   */
  static void bendSegment(GraphComponent graph, AbstractEdge edge, boolean first)
    {
    bendSegmentMode(graph,edge,first,MODE_BOTH);
    }

  /**
   * Mode values match the bendSegmentToMode return values: MODE_FIRST means the segment is
   * horizontal first, MODE_LAST means vertical first.
   */
  static final byte MODE_NONE=0;
  static final byte MODE_FIRST=1;
  static final byte MODE_LAST=2;
  static final byte MODE_BOTH=3;

  /**
   * Bends the first or last segment of an edge depending on the specified end.
   * This is done by simply placing a bend that acts as an origin for a new segment.
   * @param graph the graph to bend in the specified edge for.
   * @param edge the edge to be bent.
   * @param first a flag indicating whether the segment to bend starts at the source or target
   * node respectively.
   * @param mode determines which type of segment bending algorithm shall be applied.
   * 0: no bends will be added, returns segment type.
   * 1: first segment will be bent to first segment type then returns,
   * 2: last segment will be bent to last segment type,
   * 3: first or last segment will be bent to first or last segment type respectively.
   * @return the type of the recently modified/created segments. 1: first segment type, other last
   * segment type, this is the same orientation as initially.
   */
  static byte bendSegmentMode(GraphComponent graph, AbstractEdge edge, boolean first, byte mode)
    {
    // The segment starts at the port position of the chosen end, in screen coordinates.
    Port port = first ? edge.getSourcePort() : edge.getTargetPort();
    NodeRealizer node = first ? edge.getSourceRealizer() : edge.getTargetRealizer();
    return(bendSegmentToMode(graph,edge,
        port.getScreenX(node), port.getScreenY(node),
        first,mode));
    }

  /**
   * Moves the bend at the specified index to the given point and adjusts the
   * neighbouring bends so that the adjacent segments keep their orientation.
   * The first and the last bend are aligned to the source and target port.
   * @param edge the edge to be bent.
   * @param index the index of the bend to be moved.
   * @param toX the x coordinate the bend should be moved to.
   * @param toY the y coordinate the bend should be moved to.
   */
  static void adjustSegmentEnds(AbstractEdge edge, int index, double toX, double toY)
    {
    // The first and last bends are pulled onto the port axis of the segment they share with the
    // node, so that segment stays axis-aligned.
    if(index==0) // first bend
      {
      Bend next=edge.getFirstBend();
      // adjust XY to source port node if required
      Port port= edge.getSourcePort();
      NodeRealizer node=edge.getSourceRealizer();
      double portX = port.getScreenX(node);
      double portY = port.getScreenY(node);
      // is first segment in XY or YX ?
      if(Math.abs(next.getX() - portX) > Math.abs(next.getY() - portY))
        {
        toY = portY;
        if(NodeRealizer.ENABLED)
          {
          toX = portX;
          }
        }
      else
        {
        toX = portX;
      }
      }
    // With a single bend, index 0 is both the first and the last bend, so both ports adjust the
    // target point and the target port wins.
    if(index== edge.bendCount()-1) // last bend
      {
      Bend prev=edge.getLastBend();
      // adjust XY to target port node if required
      Port port= edge.getTargetPort();
      NodeRealizer node=edge.getTargetRealizer();
      double portX = port.getScreenX(node);
      double portY = port.getScreenY(node);
      // is last segment in XY or YX ?
      if(Math.abs(prev.getX() - portX) > Math.abs(prev.getY() - portY))
        {
        toY = portY;
        if(NodeRealizer.ENABLED)
          {
          toX = portX;
          }
        }
      else
        {
        toX = portX;
      }
      }
    Bend bend=edge.getBend(index);
    if(index>0) // not the first bend
      {
      Bend prev=edge.getBend(index-1);
      // is previous segment in XY or YX ?
      if(Math.abs(prev.getX() - bend.getX()) < Math.abs(prev.getY() - bend.getY()))
        {
        prev.setLocation(toX,prev.getY());
        if(NodeRealizer.ENABLED)
          {
          prev.setLocation(prev.getX(),toY);
          }
        }
      else
        {
        prev.setLocation(prev.getX(),toY);
        }
      }
    // The bend's own old position is read before it moves, so the orientation tests use the
    // geometry from before this call.
    if(index<edge.bendCount()-1) // not the last bend
      {
      Bend next = edge.getBend(index+1);
      // is next segment in XY or YX ?
      if(Math.abs(next.getX() - bend.getX()) < Math.abs(next.getY() - bend.getY()))
        {
        next.setLocation(toX,next.getY());
        if(NodeRealizer.ENABLED)
          {
          next.setLocation(next.getX(),toY);
          }
        }
      else
        {
        next.setLocation(next.getX(),toY);
        }
      }
    // The bend is moved last because the neighbour adjustments above compare against its old
    // location.
    bend.setLocation(toX,toY);
    }

  /**
   * Move the segment at the specified side to the given point.
   * @param graph the graph to bend in the specified edge for.
   * @param edge the edge to be bent.
   * @param x the x coordinate of the point near which the edge should be bent.
   * @param y the y coordinate of the point near which the edge should be bent.
   * @param first the segment to bend (end of edge = false, start of edge = true).
   */
  static void bendSegmentTo(GraphComponent graph, AbstractEdge edge, double x, double y, boolean first)
    {
    bendSegmentToMode(graph,edge,x,y,first,MODE_BOTH);
    }

  /**
   * Move the segment at the specified side to the given point.
   * @param graph the graph to bend in the specified edge for.
   * @param edge the edge to be bent.
   * @param x the x coordinate of the point near which the edge should be bent.
   * @param y the y coordinate of the point near which the edge should be bent.
   * @param first the segment to bend (end of edge = false, start of edge = true).
   * @param mode determines which type of segment bending algorithm shall be applied.
   * 0: no bends will be added, returns segment type.
   * 1: first segment will be bent to first segment type then returns,
   * 2: last segment will be bent to last segment type,
   * 3: first or last segment will be bent to first or last segment type respectively.
   * @return the type of the recently modified/created segments. 1: first segment type, other last
   * segment type, this is the same orientation as initially.
   */
  static byte bendSegmentToMode(GraphComponent graph, AbstractEdge edge, double x, double y, boolean first, byte mode)
    {
    // An edge that already has bends reuses the end bend instead of adding new ones.
    if(edge.bendCount()>0)
      {
      Bend bend = first ? edge.getFirstBend() : edge.getLastBend();
      // set x or y coordinate - respecting the existing orientation - to the adjacent bend
      double neighborX, neighborY;
      // The reference point is the neighbouring bend, or the opposite port when there is only one
      // bend.
      if(edge.bendCount()>1)
        {
        final Bend neighbor=edge.getBend(first ? 1 : edge.bendCount()-2);
        neighborX=neighbor.getX();
        neighborY=neighbor.getY();
        if(NodeRealizer.ENABLED)
          {
          Port port = first ? edge.getTargetPort() : edge.getSourcePort();
          NodeRealizer node = first ? edge.getTargetRealizer() : edge.getSourceRealizer();
          neighborX=port.getScreenX(node);
          neighborY=port.getScreenY(node);
          }
        }
      else
        {
        Port port = first ? edge.getTargetPort() : edge.getSourcePort();
        NodeRealizer node = first ? edge.getTargetRealizer() : edge.getSourceRealizer();
        neighborX=port.getScreenX(node);
        neighborY=port.getScreenY(node);
        }
      double prevBendX=bend.getX();
      double prevBendY=bend.getY();
      // is last segment in XY or YX ?
      if(MODE_FIRST != mode && (MODE_LAST == mode || !(Math.abs(prevBendX - neighborX) > Math.abs(prevBendY - neighborY))))
        {
        // MODE_NONE reports the orientation without moving anything.
        if(MODE_NONE != mode)
          {
          bend.setLocation(neighborX,y);
          }
        return(MODE_LAST);
        }
      else
        {
        if(MODE_NONE != mode)
          {
          bend.setLocation(x,neighborY);
          }
        return(MODE_FIRST);
        }
      }
    // Only reached when the edge has no bends: two bends are added to make an orthogonal step
    // between the point and the opposite port.
    Port port = first ? edge.getTargetPort() : edge.getSourcePort();
    NodeRealizer node = first ? edge.getTargetRealizer() : edge.getSourceRealizer();
    double portX = port.getScreenX(node);
    double portY = port.getScreenY(node);
    double xDist = portX - x;
    double yDist = portY - y;
    // Add new segment X and Y with bend detection
    if(MODE_FIRST != mode && (MODE_LAST == mode || !(Math.abs(xDist) > Math.abs(yDist))))
      {
      // When x equals the port x the straight segment is already vertical, so no bends are added,
      // but MODE_LAST is still returned.
      if(MODE_NONE != mode && x != portX) // Only if necessary
        {
        // The step sits halfway between the point and the port, e.g. y=10 and port y=50 gives 30
        // before grid snapping.
        double medianY = snapToGridValue(graph,y + (yDist / 2.0));
        // Bends are added in edge order, so the pair is swapped depending on which end is being
        // bent.
        edge.addBend(first ? x : portX,medianY);
        edge.addBend(first ? portX : x,medianY);
        }
      return(MODE_LAST);
      }
    else
      {
      if(MODE_NONE != mode && y != portY) // Only if necessary
        {
        double medianX = snapToGrid(graph,x + (xDist / 2.0));
        edge.addBend(medianX,first ? y : portY);
        edge.addBend(medianX,first ? portY : y);
        }
      return(MODE_FIRST);
      }
    }

  /**
   * Snaps the specified value to the grid.
   */
  protected static double snapToGrid(GraphComponent graph, double pos)
    {
    if(graph!=null && graph.isGridVisible())
      {
      double gridSize = graph.getGridSize();
      // Rounds to the nearest grid line with halves rounding up, e.g. 25 on a 10 grid gives 30 and
      // -25 gives -20.
      return(Math.floor((pos / gridSize) + 0.5) * gridSize);
      }
    return(pos);
    }

  /**
   * Snaps the specified value to the grid.
   */
  protected static double snapToGridValue(GraphComponent graph, double pos)
    {
    if(graph!=null && graph.isGridVisible())
      {
      double gridSize = graph.getGridSize();
      return(Math.floor((pos / gridSize) + 0.5) * gridSize);
      }
    return(pos);
    }
  }
