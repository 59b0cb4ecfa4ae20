package com.welneria.labeling.placement;

import com.welneria.obf.graph.base.CandidateList;
import com.welneria.obf.graph.base.DataProvider;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.EdgeList;
import com.welneria.obf.graph.base.EdgeMap;
import com.welneria.obf.graph.base.Graph;
import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.base.NodeCursor;
import com.welneria.obf.graph.base.NodeMap;
import com.welneria.obf.graph.geom.Box2;
import com.welneria.obf.graph.geom.EdgePath;
import com.welneria.obf.graph.geom.Line;
import com.welneria.obf.graph.geom.Point2;
import com.welneria.obf.graph.geom.Segment;
import com.welneria.obf.graph.geom.Vector2;

import java.util.Comparator;

/**
 * Separates parallel edges from each other. All but one edge of each group of
 * parallel edges are hidden while the core layouter runs; afterwards the
 * hidden edges are reinserted and routed along the remaining edge.
 */
public class ParallelEdgeLayouter extends AbstractLayouter {

    /**
     * Tolerance used by containsPoint so that crossings lying on a node border, up to rounding
     * error, still count as inside.
     */
    private static final double EPSILON = 1.0E-3;
    /**
     * When false, only non-self-loop edges are grouped (see getStraightEdges); when true, grouping
     * starts from an empty list per node, so nothing is grouped at all.
     */
    boolean useAllEdges = false;
    /**
     * Data provider key. If registered, only the edges it contains are
     * grouped into parallel edges.
     */
    public static final Object SCOPE_DP_KEY = "y.layout.ParallelEdgeLayouter.SCOPE_DPKEY";
    /**
     * Data provider key. If registered, the edges it contains are preferred as
     * master edges of their groups.
     */
    public static final Object MASTER_EDGE_DP_KEY = "y.layout.ParallelEdgeLayouter.MASTER_EDGE_DPKEY";
    private double minimumSpacing = 20d;
    private double spacingFactor = 0.1;
    private boolean useDecoupled = false;
    private boolean useGridRouting = true;

    /**
     * Maps each master edge to the EdgeList of its hidden parallel edges; masters without
     * parallels map to null. Only valid during a layoutGraph or canLayout call, which create and
     * dispose it.
     */
    public EdgeMap masterEdges;
    /**
     * Edges removed by groupParallelEdges, in removal order; routeRemaining drains it, so it is
     * empty between calls.
     */
    protected EdgeList edgesToRoute;
    protected double maxDistance;

    private boolean preferScope = true;

    public ParallelEdgeLayouter(Layouter layouterToWrap) {
        this();
        setLayouter(layouterToWrap);
    }

    public ParallelEdgeLayouter() {
        this.edgesToRoute = new EdgeList();
        this.maxDistance = 10.0d;
    }

    public boolean isUseAllEdges() {
        return useAllEdges;
    }

    public void setUseAllEdges(boolean useAllEdges) {
        this.useAllEdges = useAllEdges;
    }

    public boolean isPreferScope() {
        return preferScope;
    }

    public void setPreferScope(boolean preferScope) {
        this.preferScope = preferScope;
    }

    /**
     * Specifies the maximum spacing between parallel edges.
     */
    public void setMaxDistance(double maxDistance) {
        this.maxDistance = maxDistance;
    }

    /**
     * Returns the maximum distance between parallel edges
     */
    public double getMaxDistance() {
        return this.maxDistance;
    }

    /**
     * Hides the parallel edges, runs the core layouter, reinserts the hidden
     * edges and routes each group of parallel edges.
     */
    @Override
    public void layoutGraph(LayoutGraph graph) {

        // Must exist before groupParallelEdges, which fills it while removing edges.
        this.masterEdges = graph.createEdgeMap();

        // Sort out the graph and create a master EdgeMap for parallel edge runs.
        this.groupParallelEdges(graph);

        // run the core layouter on the graph without the hidden parallel edges
        this.prepareGraph(graph);

        // reinsert the hidden parallel edges
        this.routeRemaining(graph);

        // arrange each parallel edge run around its master edge
        this.placeParallelEdges(graph, this.masterEdges);

        // clean up temporary data structures
        graph.
                disposeEdgeMap(this.masterEdges);

    }

    /**
     * @return true if there is no core layouter, otherwise whether the core
     * layouter can handle the graph with the parallel edges hidden.
     */
    @Override
    public boolean canLayout(LayoutGraph graph) {

        if (this.getLayouter() == null) {
            return true;
        }

        this.masterEdges = graph.createEdgeMap();

        // Sort out the graph and create a master EdgeMap for parallel edge runs.
        this.groupParallelEdges(graph);

        // ask the core layouter
        boolean groupsResisted = this.routeGroups(graph);

        // Restores the hidden edges even though no routing happened, so canLayout leaves the graph
        // with the same edges it was given.
        this.routeRemaining(graph);

        // clean up temporary data structures
        graph.disposeEdgeMap(this.masterEdges);

        return groupsResisted;

    }

    protected void placeParallelEdges(LayoutGraph graph, EdgeMap masterEdges) {

        EdgeList edges;
        Edge currentEdge;

        // route the parallel edges of each master edge
        for (EdgeCursor edgeCursor = graph.getEdgeCursor(); edgeCursor.ok(); edgeCursor.next()) {
            currentEdge = edgeCursor.edge();

            if (masterEdges.get(currentEdge) != null) {
                // Fine-tune positioning of parallel edges using area information
                edges = (EdgeList) masterEdges.get(currentEdge);
                // Upper bound for every computed gap; each gap is also floored to a whole number
                // before routing.
                double spacing = maxDistance;

                if (preferScope && !useDecoupled) {
                    Segment segment;

                    if (currentEdge.isSelfLoop()) {
                        double allownedRange = 0.5;

                        // Self-loop group: the gap is a share of half the smaller node side. With
                        // 2 parallel edges on a 40x60 node: min(20,30)/(3+1) = 5, then min(5,
                        // maxDistance) and floor.
                        int splitCount = edges.size() + 1;

                        Box2 scopebox = graph.getNodeBox(currentEdge.getSource());
                        double boxWidth = scopebox.getWidth() * allownedRange;
                        double boxHeight = scopebox.getHeight() * allownedRange;
                        double fixOuter = Math.min(boxWidth, boxHeight) / (splitCount + 1);
                        fixOuter = Math.floor(Math.min(fixOuter, maxDistance));

                        PathFinder.routeEdge(graph, currentEdge, edges, fixOuter, useGridRouting, false, minimumSpacing, spacingFactor);
                        continue;
                    }

                    //begin Non-self loop edges.
                    if (graph.getBends(currentEdge).isEmpty()) {

                        Vector2 scopeVector = new Vector2(graph.getSourcePoint(currentEdge), graph.getTargetPoint(currentEdge));

                        // Side lines of both end nodes, sorted by position; entries 1 and 2 are
                        // the two inner lines of the four, that is the narrower span shared by
                        // both nodes.
                        CandidateList sp = createSidePath(graph.getNodeBox(currentEdge.getSource()), scopeVector);

                        sp.addAll(createSidePath(graph.getNodeBox(currentEdge.getTarget()), scopeVector));
                        sp.sort(new PointOrderComparator());

                        Line line0 = (Line) sp.get(1);
                        Line line1 = (Line) sp.get(2);

                        Line scopeLine = new Line(graph.getSourcePoint(currentEdge), scopeVector);

                        // Width of the usable corridor, measured perpendicular to the edge.
                        // Doubled and divided by edges.size()+2, e.g. width 30 with 4 parallels
                        // gives 60/6 = 10, then capped by maxDistance and floored. A zero width
                        // (no crossing) yields gap 0.
                        double dx = Math.min(intersectionDistance(line0, scopeLine, scopeVector),
                                intersectionDistance(line1, scopeLine, scopeVector));
                        dx *= 2;
                        dx /= edges.size() + 2;
                        dx = Math.min(dx, spacing);
                        dx = Math.floor(dx);
                        PathFinder.routeEdge(graph, currentEdge, edges, dx, useGridRouting, useDecoupled, minimumSpacing, spacingFactor);

                        //next, move edge ends to actual intersection point.
                        moveEdgeEnds(edges, currentEdge.getSource(), line0, line1, graph);
                        moveEdgeEnds(edges, currentEdge.getTarget(), line0, line1, graph);
                        continue;
                    }

                    // Bent edge: the source side uses the first segment direction and the target
                    // side the last real segment (size-2), so each end measures the node across
                    // its own local direction.
                    EdgePath sourcepath = graph.getEdgePath(currentEdge);
                    Segment sourceseg = sourcepath.get(0);
                    Vector2 scopeVector = sourceseg.getDirection();

                    CandidateList sourceSides = createSidePath(graph.getNodeBox(currentEdge.getSource()), scopeVector);
                    Line scopeLine = new Line(graph.getSourcePoint(currentEdge), scopeVector);
                    double dx1 = Math.min(intersectionDistance((Line) sourceSides.first(), scopeLine, scopeVector),
                            intersectionDistance((Line) sourceSides.last(), scopeLine, scopeVector));
                    dx1 *= 2;
                    dx1 /= edges.size() + 2;

                    // same for the last segment at the target node
                    segment = sourcepath.get(sourcepath.size() - 2);
                    scopeVector = segment.getDirection();
                    CandidateList targetSides = createSidePath(
                            graph.getNodeBox(currentEdge.getTarget()), scopeVector);

                    // Unlike dx1, this is the distance between the two target side lines directly
                    // and is not doubled.
                    double dx2 = intersectionDistance((Line) targetSides.first(), (Line) targetSides.last(), scopeVector);
                    dx2 /= edges.size() + 2;

                    double baseDistance = Math.min(dx1, dx2);
                    baseDistance = Math.min(baseDistance, spacing);
                    baseDistance = Math.floor(baseDistance);
                    PathFinder.routeEdge(graph, currentEdge, edges, baseDistance, useGridRouting, useDecoupled, minimumSpacing, spacingFactor);

                    // move the edge ends at source and target
                    moveEdgeEnds(edges, currentEdge.getSource(), (Line) sourceSides.first(), (Line) sourceSides.last(), graph);
                    moveEdgeEnds(edges, currentEdge.getTarget(), (Line) targetSides.first(), (Line) targetSides.last(), graph);
                    continue;
                }

                // route the group without adapting the distance to the node sizes
                if (currentEdge.isSelfLoop()) {
                    // Self loops are always routed with useDecoupled false, whatever the setting.
                    PathFinder.routeEdge(graph, currentEdge, edges, Math.floor(spacing), useGridRouting, false, minimumSpacing, spacingFactor);
                } else {
                    PathFinder.routeEdge(graph, currentEdge, edges, Math.floor(spacing), useGridRouting, useDecoupled, minimumSpacing, spacingFactor);
                }
            }
        }
    }

    /**
     * Moves the ends of the specified edges at <code>node</code> onto the
     * horizontal or the vertical center line of the node.
     *
     * @param edges Edges with endpoints at <code>node</code>
     * @param node Node to adjust
     * @param rect0 The first side line of the group
     * @param rect1 The second side line of the group
     * @param graph The graph containing the edges
     */
    private void moveEdgeEnds(EdgeList edges, Node2 node, Line rect0, Line rect1, LayoutGraph graph) {

        Point2 seg0Endpoint;
        Segment seg0;
        Line seg0Line;

        Box2 rect = graph.getNodeBox(node);
        Point2 nodeCenter = graph.getNodeCenter(node);
        // If both group side lines cross the node's horizontal center line inside the node, ends
        // go onto that horizontal line; otherwise onto the vertical one.
        boolean horiz = intersectsNodeRegion(rect, rect0, rect1);

        for (EdgeCursor ecy = edges.cursor(); ecy.ok(); ecy.next()) {
            Edge e = ecy.edge();
            // Calculate hypothetical adjusted end
            EdgePath path = graph.getEdgePath(e);
            // The segment touching this node: first segment at the source, the one before the last
            // entry at the target.
            seg0 = node == e.getSource() ? path.get(0) : path.get(path.size() - 2);
            seg0Line = new Line(seg0.getPoint(), seg0.getDirection());
            // Intersection may be null when the segment is parallel to the chosen center line;
            // that null is passed to the setter unchanged.
            seg0Endpoint = horiz ? Line.intersection(
                    new Line(nodeCenter, new Vector2(1.0d, 0)),
                    seg0Line) : Line.intersection(
                            new Line(nodeCenter, new Vector2(0, 1.0d)),
                            seg0Line);

            // Update the existing endpoint.
            if (node == e.getSource()) {
                graph.setEdgeSourcePoint(e, seg0Endpoint);
            } else {
                graph.setEdgeTargetPoint(e, seg0Endpoint);
            }
        }
    }

    /**
     * Indicates whether both lines cross the horizontal center line of the
     * node within the node's bounds.
     *
     * @return True if both crossings lie within the node's bounds.
     */
    private boolean intersectsNodeRegion(Box2 nodeRect, Line rect0,
            Line rect1) {
        double middleY = nodeRect.getY() + nodeRect.getHeight() * 0.5d;
        Line middleLine = new Line(
                new Point2(0.0d, middleY),
                new Vector2(1.0d, 0));
        Point2 seg0Middle = Line.intersection(
                middleLine, rect0);
        // A side line parallel to the horizontal center line has no crossing, so the vertical
        // center line is used.
        if (seg0Middle == null) {
            return false;
        }

        Point2 seg1Middle = Line.intersection(
                middleLine, rect1);
        return containsPoint(nodeRect, seg0Middle) && containsPoint(nodeRect, seg1Middle);
    }

    /**
     * Indicates whether the rectangle contains the specified point, allowing for
     * certain rounding errors.
     */
    private static boolean containsPoint(Box2 rect, Point2 point) {
        return point.getX() + EPSILON >= rect.getX() &&
                (point.getX() - rect.getX() <= rect.getWidth() + EPSILON) &&
                point.getY() + EPSILON >= rect.getY() &&
                (point.getY() - rect.getY() <= rect.getHeight() + EPSILON);
    }

    /**
     * Calculates the distance between two lines, measured along a line through
     * the origin that is perpendicular to the given direction. Returns 0 if
     * either line doesn't cross that line.
     */
    private static double intersectionDistance(Line line0, Line line1, Vector2 direction) {
        // Both lines are cut by one perpendicular through the origin; only the distance between
        // the cuts matters, so the origin choice does not change the result.
        Line seg0Translate = new Line(new Point2(0, 0), Vector2.perpendicular(direction));
        Point2 seg0Intersection = Line.intersection(line0, seg0Translate);
        Point2 seg1Intersection = Line.intersection(line1, seg0Translate);

        if (seg0Intersection == null || seg1Intersection == null) {
            return 0.0;
        }

        return Point2.distance(seg0Intersection, seg1Intersection);
    }

    /**
     * Creates lines with the given direction through the midpoints of the four
     * sides of the rectangle and returns the first and the last of them in
     * position order.
     */
    private static CandidateList createSidePath(Box2 rect, Vector2 direction) {
        Point2 top = new Point2(rect.getX() + 0.5 * rect.getWidth(), rect.getY());
        Point2 left = new Point2(rect.getX(), rect.getY() + .5 * rect.getHeight());
        Point2 down = new Point2(rect.getX() + .5 * rect.getWidth(),
                rect.getY() + rect.getHeight());
        Point2 right = new Point2(rect.getX() + rect.getWidth(), rect.getY() + (0.5 * rect.getHeight()));

        // Four lines of the same direction, one through each side midpoint; sorting by position
        // and keeping first and last gives the outermost pair enclosing the node across that
        // direction.
        CandidateList l0 = new CandidateList();
        l0.add(new Line(top, direction));
        l0.add(new Line(left, direction));
        l0.add(new Line(right, direction));
        l0.add(new Line(down, direction));
        l0.sort(new PointOrderComparator());
        CandidateList sides = new CandidateList();
        sides.add(l0.first());
        sides.add(l0.last());
        return sides;
    }

    private EdgeList getStraightEdges(Node2 node) {
        EdgeList straights = new EdgeList(node.getDegree());

        for (EdgeCursor edgeCursor = node.getAdjacentEdges(); edgeCursor.
                ok(); edgeCursor.next()) {
            Edge connectingEdge = edgeCursor.edge();
            if (!connectingEdge.isSelfLoop()) {
                straights.add(connectingEdge);
            }
        }

        return straights;
    }

    /**
     * Examines the contents of <code>graph</code> and sorts the edges into
     * parallel runs. The first edge of each run becomes its master edge; all
     * other edges of the run are recorded in the master's EdgeList in
     * <code>masterEdges</code> and removed from the graph.
     */
    protected void groupParallelEdges(Graph graph) {

        // maps each opposite node to the first edge found towards it
        NodeMap endpointTrackingMap = graph.createNodeMap();
        DataProvider scopeDp = graph.getDataProvider(ParallelEdgeLayouter.SCOPE_DP_KEY);
        DataProvider preferEdgeDp = graph.getDataProvider(ParallelEdgeLayouter.MASTER_EDGE_DP_KEY);
        EdgeList nodeAdjacentEdges;
        EdgeCursor edgeCursor, ecy2;
        Edge cy0, cy1, master;

        NodeCursor nodeCursor = graph.nodeCursor();

        while (nodeCursor.ok()) {
            Node2 tracked = nodeCursor.node();

            // The list is built per node and sorted, so edges preferred by MASTER_EDGE_DP_KEY are
            // met first and become masters.
            nodeAdjacentEdges = useAllEdges ? new EdgeList(tracked.getDegree()) : getStraightEdges(tracked);
            if (preferEdgeDp != null) {
                nodeAdjacentEdges.sort(new PreferredFirstComparator(preferEdgeDp));
            }

            edgeCursor = nodeAdjacentEdges.cursor();

            while (edgeCursor.ok()) {
                cy0 = edgeCursor.edge();

                // With a scope provider, edges outside it are neither masters nor hidden.
                if (scopeDp == null || scopeDp.contains(cy0)) {
                    Node2 adjacent = cy0.getOpposite(tracked);
                    cy1 = (Edge) endpointTrackingMap.get(adjacent);

                    // The same edge is seen again from its other end; equality means it is the
                    // master itself and must stay.
                    if (cy1 != cy0) {
                        master = cy1;

                        if (master == null) {
                            // the first edge towards this node becomes the master edge
                            endpointTrackingMap.put(adjacent, cy0);
                        } else {
                            // map the parallel edge to the master edge
                            if (masterEdges.get(master) == null) {
                                masterEdges.put(master, new EdgeList());
                            }
                            ((EdgeList) masterEdges.get(master)).add(
                                    cy0);

                            // remember the edge so it can be reinserted later
                            edgesToRoute.addLast(
                                    cy0);

                            // remove edge from graph.
                            graph.removeEdge(cy0);
                        }
                    }
                }

                edgeCursor.next();
            }

            // Clean the endpoint tracking map.
            ecy2 = tracked.getOutEdges();
            while (ecy2.ok()) {
                endpointTrackingMap.put(ecy2.edge().getOpposite(
                        tracked), null);
                ecy2.next();
            }

            nodeCursor.next();
        }

        // Clean up
        graph.disposeNodeMap(endpointTrackingMap);
    }

    /**
     * Reinserts the edges that were removed while grouping parallel edges.
     *
     * @param graph The graph to reinsert the edges into.
     */
    private void routeRemaining(Graph graph) {
        while (!edgesToRoute.isEmpty()) {
            // Reinserted in removal order, which is the reverse of what the graph removal stack
            // would need only if order mattered; each edge is reinserted exactly once.
            graph.reinsertEdge(edgesToRoute.pollFirst());
        }
    }

    public boolean isUseDecoupled() {
        return useDecoupled;
    }

    public void setUseDecoupled(boolean value) {
        useDecoupled = value;
    }

    public double getMinimumSpacing() {
        return minimumSpacing;
    }

    public void setMinimumSpacing(double value) {
        minimumSpacing = value;
    }

    public double getSpacingFactor() {
        return spacingFactor;
    }

    public void setSpacingFactor(double value) {
        spacingFactor = value;
    }

    public boolean isUseGridRouting() {
        return useGridRouting;
    }

    public void setUseGridRouting(boolean value) {
        useGridRouting = value;
    }

    private static class PreferredFirstComparator implements Comparator {

        final DataProvider predicate;

        private PreferredFirstComparator(DataProvider preferDp) {
            predicate = preferDp;
        }

        @Override
        public int compare(Object o, Object o1) {
            // Puts provider-contained edges first; the rest keep equal rank, so a stable sort
            // keeps their original order.
            if (predicate.contains(o) && !predicate.contains(o1)) {
                return -1;
            } else if (!predicate.contains(o) && predicate.contains(o1)) {
                return 1;
            }
            return 0;
        }
    }

    static class PointOrderComparator implements Comparator {

        @Override
        public int compare(Object o, Object o1) {
            Line l0 = (Line) o;
            Line l1 = (Line) o1;

            // Orders lines by their position value; equal positions compare as 0.
            if (l0.getPosition() < l1.getPosition()) {
                return -1;
            } else if (l0.getPosition() > l1.getPosition()) {
                return 1;
            }

            return 0;
        }
    }

}
