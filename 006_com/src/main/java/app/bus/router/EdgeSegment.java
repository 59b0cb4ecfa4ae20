/*
 * Wraps one two-point edge path as a spatial item with bounds and a route segment, both built once
 * in the constructor. Callers can then mark points on the segment as excluded and later ask for
 * the points that split it.
 */
package app.bus.router;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Class to represent an edge path segment with bounds.
 */
class EdgeSegment implements app.geom.Item
{
    private final app.linked.Edge edge;
    private final RouteSegment segment;
    private final app.geom.Box2 bounds;
    private final Set excludedPoints;
    
    EdgeSegment(app.linked.Edge edge)
    {
        app.geom.Point2[] path = RouterUtil.toPointArray(((app.layout.LayoutGraph)edge.getGraph()).getPath(edge).points());
        // Only straight two-point paths are accepted; any bend makes the segment and box
        // ill-defined.
        if (path.length != 2) throw new IllegalArgumentException("Edge path length must be equal to 2.");
        // Sorting puts the ends in the point type's natural order, so the segment and box are
        // built from the same first and second point.
        Arrays.sort(path);
        this.edge = edge;
        segment = new RouteSegment(path[0].x, path[0].y, path[1].x, path[1].y);
        bounds = new app.geom.Box2(path[0].x, path[0].y, path[1].x - path[0].x, path[1].y - path[0].y);
        excludedPoints = new HashSet();
    }
    
    public app.geom.Box2 getBounds()
    {
        return bounds;
    }
    
    RouteSegment getSegment()
    {
        return segment;
    }
    
    app.linked.Edge getEdge()
    {
        return edge;
    }
    
    void addExcludedPoint(app.geom.Point2 excludedPoint)
    {
        excludedPoints.add(excludedPoint);
    }
    
    /**
     * The path is read from the graph again, so end points reflect the edge's current path. The
     * list holds every excluded point, plus each end point not already excluded, so no end appears
     * twice; the result is sorted.
     */
    app.linked.ChainList getRemainingPoints()
    {
        app.linked.ChainList result = new app.linked.ChainList(excludedPoints);
        app.geom.Point2[] path = RouterUtil.toPointArray(((app.layout.LayoutGraph)edge.getGraph()).getPath(edge).points());
        if (!excludedPoints.contains(path[0])) result.add(path[0]);
        if (!excludedPoints.contains(path[path.length-1])) result.add(path[path.length-1]);
        Collections.sort(result);
        return result;
    }
}
