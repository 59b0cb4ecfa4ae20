package com.welneria.obf.diagram;

import com.welneria.obf.diagram.model.Edge;

import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Hit test for edges, handling both polylines and self-loops.
 */
public class EdgeHitTester implements StyledEdge.HitTester
{
  /**
   * Returns <code>false</code> if the edge is not hittable or if <code>x, y</code>
   * lies within 5 units of the source or target point.
   * Otherwise returns <code>true</code> if {@link #hitTest} reports a hit.
   */
  public boolean contains(AbstractEdge ae, PointList pl, GeneralPath polyline, double x, double y)
  {
    if(!ae.isHittable())
    {
      return false;
    }
    else if (hitTest(ae, pl, polyline, x, y) > 0)
    {
      // A hit within 5 units of either end point (distance squared below 5*5 = 25) counts as a
      // miss, so a click on an end point is not reported as an edge hit.
      if (ae.getSourcePoint().distanceSq(x,y) < 5*5)
      {
        return false;
      } 
      
      if (ae.getTargetPoint().distanceSq(x,y) < 5*5)
      {
        return false;
      } 
      
      return true;
    }

    return false;
  }

  /**
   * Tests whether <code>x, y</code> hits the edge.
   * @return <code>0</code> if the hit test fails; for self-loops <code>1</code> or
   * <code>2</code> depending on the side that was hit; otherwise the number of the
   * hit segment.
   */
  public int hitTest(AbstractEdge ae, PointList pl, GeneralPath polyline, double x, double y)
  {
    Edge edge = ae.getModelEdge();
    // A model edge that is ready and has exactly one bend is drawn as a self-loop.
    if( edge != null && edge.isReady() && pl.size() == 1 )
    {
    //selfloop
    
      NodeRealizer realizer = ((GraphView)edge.getGraph()).getRealizer(edge.getSourceNode());
      
      // Points inside the node itself never hit the loop.
      if( realizer.contains(x,y) )
        return 0;
      
      Bend b = (Bend)pl.getFirst();
      double bx = b.getX();
      double by = b.getY();
      Point2D.Double pB = new Point2D.Double(bx, by);
      
      double lX = ae.getLayout().getX(realizer);
      double lY = ae.getLayout().getY(realizer);
      
      Point2D.Double pC = new Point2D.Double(lX, lY);

      double distance = pC.distance(pB);
      // Circle of diameter bend-to-layout distance plus 10, centred midway between them. For bend
      // (0,0) and layout point (30,40): distance 50, diameter 60 centred at (15,20), a tolerance
      // of 5 beyond each end.
      double d = distance + 10.0;
      if( new Ellipse2D.Double(((bx + lX)*0.5) - (d*0.5),
                               ((by + lY)*0.5) - (d*0.5),
                               d,d).contains(x, y))
      {
      //we're inside the boundary ellipse.
        
        //is the point inside the inner ellipse?
        
        d = distance > 10.0 ? distance - 10.0 : 0.0;
        
        // When the distance is 10 or less there is no inner circle and the whole outer disc counts
        // as the loop.
        if( d > 0 )
        {
          if( new Ellipse2D.Double(((bx + lX)*0.5) - (d*0.5),
                                   ((by + lY)*0.5) - (d*0.5),
                                   d,d).contains(x, y))
            return 0;//inside inner ellipse so treat as inside bounds polyline, and not an edge!
        }
        
        //which side of the line from the bend to the node the point is on
        double det = ((x - lX) * (by  - lY)) + ((y - lY) * (lX - bx));

        // A point exactly on the line (det 0) is reported as side 2.
        return det < 0 ? 1 : 2;
      }
    }
    else
    {
//    N-segment polyline
    
      int segment = 0;

      Point2D p = ae.getSourcePoint();

      double x0 = p.getX(), y0 = (p.getY());
      double x1, y1;

      ArrayList intersecting = new ArrayList();
      
      //remove bends inside the source and target nodes
      segment = trimPointsOutside(ae, pl, intersecting) + 1;

      for( java.util.Iterator it = intersecting.iterator(); it.hasNext(); ++segment, x0 = x1, y0 = y1 )
      {
        final Bend bp = (Bend)it.next();

        x1 = (bp.getX());
        y1 = (bp.getY());

        final double dsq = Line2D.ptSegDistSq(x0, y0, x1, y1, x, y);
        // Within 5 units counts as a hit; exactly 5 (dsq 25) is a miss.
        final int signum = dsq < 25.0 ? -1 : (dsq == 25.0 ? 0 : 1);
        if( signum < 0 )
          return segment;
      }

        p = ae.getTargetPoint();
        x1 = (p.getX());
        y1 = (p.getY());

      // The last segment runs from the last remaining bend, or the source if none remain, to the
      // target point.
      if( Line2D.ptSegDistSq(x0, y0, x1, y1, x, y) < 25.0 )
      {
      //hit the last segment.
        return segment;
      }
    }

    // Also reached for a self-loop point outside the outer circle.
    return 0;
  }
  
  /**
  * Copies the points into <code>out</code> and removes the leading bends inside the
  * source node and the trailing bends inside the target node.
  * @param points the points to trim 
  * @param out receives the remaining bends
  * @return the number of {@link Bend}s removed from the start
  */
  static private int trimPointsOutside(AbstractEdge ae, PointList points, ArrayList out)
  {
    out.clear();
    out.addAll(points);
    
    int numMoved = 0;
    NodeRealizer realizer = ae.getSourceRealizer();

    //remove bends inside the source
    while( !out.isEmpty() )
    {
      Bend bend = (Bend)out.get(0);
      final boolean hit = realizer.contains(bend.getX(), bend.getY());
      
      if( hit )
      {
        out.remove(bend);
        numMoved++;
      }
      else
      {
        break;
      }
    }
    
    // Reversing lets the same front-removal loop trim trailing bends; the second reverse restores
    // the original order.
    Collections.reverse(out);
    realizer = ae.getTargetRealizer();

    //remove bends inside the target
    while( !out.isEmpty() )
    {
      Bend bend = (Bend)out.get(0);
      final boolean hit = realizer.contains(bend.getX(), bend.getY());

      if( hit )
      {
        out.remove(bend);
      }
      else
      {
        break;
      }
    }

    Collections.reverse(out);
    // Only bends trimmed at the source are counted, because segment numbering depends only on
    // those.
    return numMoved;
  }  
  
}
