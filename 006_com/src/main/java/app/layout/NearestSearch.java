package app.layout;

import app.geom.Outline;
import app.geom.Point2;
import app.linked.ChainList;
import app.linked.Cursor2;

/** 
 * capable of finding the nearest (and possibly inside) outlines.
 */
class NearestSearch
{
    /**
     * querys the listed node structure and returns the candidate closest to the given
     * point. A candidate whose outline contains the point is preferred.
     */
    public static Node2 findNearest(ChainList nodes, Point2 queryPoint)
    {
        Node2 n;
        Node2 minNode = null;
        Node2 minInside = null;
        double minDist = Double.MAX_VALUE;
        double minNodeDist = Double.MAX_VALUE;
        
        for (Cursor2 itr = nodes.newCursor(); itr.hasCurrent();)
        {
            n = (Node2) itr.current();
            
            // Measures to the outline's location rather than its boundary. On equal distances the
            // first candidate is kept.
            final double distance = Point2.distance(queryPoint, n.getBounds().getLocation());
            if (distance < minDist)
            {
                minDist = distance;
                minNode = n;
            }
            
            if (distance < minNodeDist && Outline.containsPoint(n.getBounds(), queryPoint, 0.0))
            {
                minNodeDist = distance;
                minInside = n;
            }
            itr.advance();
        }
        // Candidates that contain the point win over closer ones outside. An empty list returns
        // null.
        return (minInside == null ? minNode : minInside);
    }
    
    public static Outline normalizedCopy(Outline src)
    {
        Point2 upper_left = src.getLocation();
        // Only location, width and height are copied from src. Everything else comes from the
        // constructor's defaults.
        Outline outline = new Outline(0, 0, src.getWidth(), src.getHeight());
        outline.setLocation(upper_left.x, upper_left.y);
        return outline;
    }
}
