/*
 * Gives self loops of a LayoutGraph new paths that wrap one corner of their node, nested so that
 * loop i runs outside loop i − 1, and can wrap a core layouter. With a core layouter, doLayout
 * hides the self loops, runs doLayoutCore, unhides them and routes them; without one it only
 * routes. When the keep key has a data provider or forceSelfLoops is set, node centers are saved
 * first, and loops that are not routable are shifted by their node's displacement instead of
 * rebuilt. chooseSide picks the corner with the fewest fixed edge ends; MODE_ALTERNATE rounds the
 * bends with quarter-circle arcs from buildArc.
 */
package app.layout;

import app.geom.Box2;
import app.geom.Point2;
import app.linked.ChainCursor;
import app.linked.ChainList;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.ListCell;
import app.linked.Node;
import app.linked.NodeCursor;

import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

public class SelfLoopLayouter extends AbstractLayouter {

    /**
     * While a data provider is registered under this key, doLayout records node centers, and loops
     * whose getBool is true keep their shape and only move with their node.
     */
    public static final Object keepSelfLoopLayoutKey = "y.layout.SelfLoopLayouter.KEEP_SELF_LOOP_LAYOUT_DPKEY";

    public static final byte MODE_DEFAULT = 0;
    public static final byte MODE_ALTERNATE = 1;

    /**
     * Default for spacing, and the target arc length between neighbouring points in
     * buildArcDefault.
     */
    private static final double DEFAULT_SPACING = 5.0d;
    /**
     * Distance of the innermost default-mode loop from the node border, and the lower bound inside
     * the alternate-mode reach v and h.
     */
    private static final double LOOP_OFFSET = 15.0d;

    /**
     * MODE_ALTERNATE selects rounded loops; any other value gives the default orthogonal loops.
     */
    private byte layoutMode = MODE_DEFAULT;
    /**
     * When false, every node's loops go to the SIDE_EAST corner, whatever chooseSide returns.
     */
    private boolean routeAllSides = true;
    /**
     * Caps the gap between neighbouring loop ends and sets the outward step between nested
     * alternate-mode loops.
     */
    private double spacing = DEFAULT_SPACING;
    /**
     * Points per rounded bend in alternate mode; below 2 each bend stays a single sharp point.
     */
    private int arcSegments = 2;

    /**
     * Node to center before the core layout; non-null only inside doLayout in keep mode, and its
     * presence makes isRoutableEdge consult the keep provider.
     */
    private Map savedBends;
    /**
     * Corner codes shared by chooseSide, the routing branches and buildArc: EAST is the
     * minimum-x/minimum-y corner, NORTH maximum-x/minimum-y, WEST maximum-x/maximum-y, SOUTH
     * minimum-x/maximum-y.
     */
    private int SIDE_NORTH = 0;
    private int SIDE_EAST = 1;
    private int SIDE_SOUTH = 2;
    private int SIDE_WEST = 3;

    /**
     * When true no self loop is routable, so loops are only shifted along with their nodes.
     */
    private boolean forceSelfLoops = false;

    /**
     * Stack of loops hidden by removeSelfLoops and emptied by restoreSelfLoops; the two calls must
     * come in pairs.
     */
    private EdgeList savedSelfLoops;

    public SelfLoopLayouter()
    {
        // The stack must exist before any removeSelfLoops call, which is why the wrapping
        // constructor goes through this one.
        this.savedSelfLoops = new EdgeList();
    }

    public SelfLoopLayouter(Layouter layouter)
    {
        this();
        setCoreLayouter(layouter);
    }

    public int getArcSegments()
    {
        return this.arcSegments;
    }

    public void setArcSegments(int segments)
    {
        this.arcSegments = segments;
    }

    public void setSpacing(double spacing)
    {
        this.spacing = spacing;
    }

    public double getSpacing()
    {
        return this.spacing;
    }

    public boolean isRouteAllSides()
    {
        return this.routeAllSides;
    }

    public void setRouteAllSides(boolean flag)
    {
        this.routeAllSides = flag;
    }

    public byte getLayoutMode()
    {
        return this.layoutMode;
    }

    public void setLayoutMode(byte mode)
    {
        this.layoutMode = mode;
    }

    public void doLayout(LayoutGraph graph)
    {
        int guard = LayoutGraph.guard;
        // Keep mode: centers are captured before the core layout moves nodes, so routeSelfLoops
        // can shift kept loops by each node's displacement.
        if (graph.getDataProvider(keepSelfLoopLayoutKey) != null || this.forceSelfLoops)
        {
            // remember the node centers so kept self loops can follow their nodes
            this.savedBends = new HashMap();
            NodeCursor nc = graph.nodes();
            do
            {
                if (!nc.ok())
                    break;
                this.savedBends.put(nc.node(), graph.getCenter(nc.node()));
                nc.next();
                if (guard != 0)
                {
                    routeSelfLoops(graph);
                    this.savedBends = null;
                    return;
                }
            } while (guard == 0);
        }
        // Hiding keeps self loops away from the core layouter; they are unhidden before routing
        // because routeSelfLoops finds them through each node's in-edges.
        if (getCoreLayouter() != null)
        {
            removeSelfLoops(graph);
            doLayoutCore(graph);
            restoreSelfLoops(graph);
            routeSelfLoops(graph);
        } else
        {
            routeSelfLoops(graph);
        }
        // Dropping the map ends keep mode, so later isRoutableEdge calls treat loops as routable
        // unless forceSelfLoops is set.
        this.savedBends = null;
    }

    private Box2 getPathBounds(ChainList path)
    {
        int gg = LayoutGraph.guard;
        // The first point seeds the extremes, so the path needs at least one point. Example:
        // points (0, 0), (4, −2), (1, 3) give x 0, y −2, width 4, height 5.
        Point2 p = (Point2)path.peekFirst();
        double minX = p.getX();
        double maxX = p.getX();
        double minY = p.getY();
        double maxY = p.getY();
        ChainCursor cur = path.newCursor();
        do
        {
            if (!cur.hasCurrent())
                break;
            p = (Point2)cur.current();
            minX = Math.min(minX, p.getX());
            maxX = Math.max(maxX, p.getX());
            minY = Math.min(minY, p.getY());
            maxY = Math.max(maxY, p.getY());
            cur.advance();
        } while (gg == 0);
        return new Box2(minX, minY, maxX - minX, maxY - minY);
    }

    public boolean canLayout(LayoutGraph graph)
    {
        if (getCoreLayouter() == null)
            return true;
        // Self loops are hidden only for the core check and restored before returning.
        removeSelfLoops(graph);
        boolean result = canLayoutCore(graph);
        restoreSelfLoops(graph);
        return result;
    }

    // quarter circle of segs points around center; the side selects the quadrant
    private ChainList buildArc(int side, Point2 center, double r, boolean clockwise, int segs)
    {
        int gg = LayoutGraph.guard;
        ChainList arc = new ChainList();
        // Start index of the quadrant in steps of da: WEST covers angles 0 to π/2, SOUTH π/2 to π,
        // EAST π to 3π/2, NORTH 3π/2 to 2π.
        int quadrant = side == SIDE_NORTH ? 3 * (segs - 1) : (side == SIDE_EAST ? 2 * (segs - 1) : (side == SIDE_SOUTH ? (segs - 1) : 0));
        // segs points span exactly a quarter turn, so segs must be at least 2; with 1 the divisor
        // is zero. Example: segs 2 on NORTH gives angles 3π/2 and 2π, i.e. (cx, cy − r) then (cx +
        // r, cy).
        double da = Math.PI / (2 * (segs - 1));
        if (clockwise)
            for (int i = quadrant; i < quadrant + segs; i++)
            {
                // clockwise true walks the angles upward; false walks them downward from the
                // quadrant's end.
                double x = center.getX() + r * Math.cos((double)i * da);
                double y = center.getY() + r * Math.sin((double)i * da);
                arc.add(new Point2(x, y));
            }

        else
        for (int i = (quadrant + segs) - 1; i >= quadrant; i--)
        {
            double x = center.getX() + r * Math.cos((double)i * da);
            double y = center.getY() + r * Math.sin((double)i * da);
            arc.add(new Point2(x, y));
            if (gg != 0)
                break;
        }

        return arc;
    }

    private ChainList buildArcDefault(int side, Point2 center, double r, boolean clockwise)
    {
        // About one point per DEFAULT_SPACING of arc length, at least 3: r 20 gives a quarter
        // length near 31.4, so ceil(6.28) = 7 points.
        int segs = Math.max(3, (int)Math.ceil((Math.PI * r * 0.5d) / DEFAULT_SPACING));
        return buildArc(side, center, r, clockwise, segs);
    }

    private ChainList buildSideArcs(int sides[], Box2 bounds, double r, boolean clockwise)
    {
        int gg = LayoutGraph.guard;
        ChainList arc = new ChainList();
        for (int i = 0; i < sides.length; i++)
        {
            if (sides[i] == SIDE_NORTH)
            {
                // Each arc center is inset r from its corner of bounds, so the arcs round the
                // box's corners; sides are concatenated in array order.
                Point2 pc = new Point2((bounds.getX() + bounds.getWidth()) - r, bounds.getY() + r);
                arc.concat(buildArcDefault(SIDE_NORTH, pc, r, clockwise));
            }
            if (sides[i] == SIDE_EAST)
            {
                Point2 pc = new Point2(bounds.getX() + r, bounds.getY() + r);
                arc.concat(buildArcDefault(SIDE_EAST, pc, r, clockwise));
            }
            if (sides[i] == SIDE_SOUTH)
            {
                Point2 pc = new Point2(bounds.getX() + r, (bounds.getY() + bounds.getHeight()) - r);
                arc.concat(buildArcDefault(SIDE_SOUTH, pc, r, clockwise));
            }
            if (sides[i] == SIDE_WEST)
            {
                Point2 pc = new Point2((bounds.getX() + bounds.getWidth()) - r, (bounds.getY() + bounds.getHeight()) - r);
                arc.concat(buildArcDefault(SIDE_WEST, pc, r, clockwise));
            }
            if (gg != 0)
                break;
        }

        return arc;
    }

    protected void routeSelfLoops(LayoutGraph graph)
    {
        int gg = LayoutGraph.guard;
        double deltaY = 0.0D;
        double deltaX = 0.0D;
        NodeCursor nc;
        if (savedBends != null || forceSelfLoops)
        {
            // self loops that keep their layout are moved along with their node
            nc = graph.nodes();
            while (nc.ok())
            {
                Point2 bend = graph.getCenter(nc.node());
                Point2 oldBend = (Point2)savedBends.get(nc.node());
                boolean loopRelocated = bend.equals(oldBend);
                // A node missing from the map is skipped, and a node whose center is unchanged
                // needs no shift.
                if (!loopRelocated && oldBend != null)
                {
                    // Example: a center moved from (10, 10) to (40, 25) shifts each point of the
                    // node's kept loops by (30, 15).
                    deltaX = bend.x - oldBend.x;
                    deltaY = bend.y - oldBend.y;
                    EdgeCursor ec = nc.node().outEdges();
                    while (ec.ok())
                    {
                        if (ec.edge().isSelfLoop() && !isRoutableEdge(graph, ec.edge()))
                        {
                            ChainList path = graph.getPoints(ec.edge());
                            if (path.size() > 0)
                            {
                                // Points are replaced cell by cell in the fetched path, which
                                // setPoints then writes back to the edge.
                                for (ListCell lc = path.firstCell(); lc != null; lc = lc.next())
                                {
                                    Point2 p = (Point2)lc.value();
                                    lc.setValue(new Point2(p.x + deltaX, p.y + deltaY));
                                }

                                graph.setPoints(ec.edge(), path);
                            }
                        }
                        ec.next();
                        if (gg != 0)
                            break;
                    }
                }
                nc.next();
                if (gg != 0)
                    break;
            }
        }
        nc = graph.nodes();
        while (nc.ok())
        {
            Node n2 = nc.node();
            EdgeList selfLoops = new EdgeList();
            // A self loop has this node as target, so scanning in-edges finds its loops; kept
            // loops are left out.
            EdgeCursor adjEdges = n2.inEdges();
            while (adjEdges.ok())
            {
                Edge loop = adjEdges.edge();
                if (loop.isSelfLoop() && isRoutableEdge(graph, loop))
                    selfLoops.add(loop);
                adjEdges.next();
                if (gg != 0)
                    break;
            }
            if (!selfLoops.isEmpty())
            {
                int size = selfLoops.size();
                Edge selfLoop[] = selfLoops.toEdgeArray();
                NodeBounds bn = graph.getNodeBounds(n2);
                double bnX = bn.getX();
                double bnY = bn.getY();
                double bnRight = bn.getX() + bn.getWidth();
                double bnBottom = bn.getY() + bn.getHeight();
                // Loop ends use at most half of each side, measured from the chosen corner; legW
                // and legH split that half into size + 1 gaps, capped by spacing.
                double maxLegW = bn.getWidth() * 0.5D;
                double maxLegH = bn.getHeight() * 0.5D;
                double legW = Math.min(maxLegW / (double)(size + 1), spacing);
                double legH = Math.min(maxLegH / (double)(size + 1), spacing);
                double offset = Math.min(legH, legW);
                // Centers the group of ends inside that half. Example: width 40, height 30, two
                // loops, spacing 5: maxLegW 20, maxLegH 15, legW = min(6.67, 5) = 5, legH 5,
                // offset 5, deltaX = (20 − 5)/2 = 7.5, deltaY = (15 − 5)/2 = 5.
                deltaX = (maxLegW - (double)(size - 1) * offset) / 2D;
                deltaY = (maxLegH - (double)(size - 1) * offset) / 2D;
                if (layoutMode == MODE_ALTERNATE)
                {
                    deltaX = (maxLegW - (double)(size - 1) * legW) / 2D;
                    deltaY = (maxLegH - (double)(size - 1) * legH) / 2D;
                }
                double loopGap = 6.0D;
                double loopReach = 12.0D;
                // Reach of the alternate path's outer legs: with deltaY 5, v = 6 + max(15, 18 − 5)
                // = 21; h follows likewise from deltaX.
                double v = loopGap + Math.max(LOOP_OFFSET, (loopGap + loopReach) - deltaY);
                double h = loopGap + Math.max(LOOP_OFFSET, (loopGap + loopReach) - deltaX);
                int side = chooseSide(graph, n2);
                // Each branch builds the same loop shapes mirrored onto one corner, with loop i
                // nesting outside loop i − 1.
                if (!routeAllSides || side == SIDE_EAST)
                {
                    for (int i = 0; i < selfLoop.length; i++)
                    {
                        Edge e = selfLoop[i];
                        if (layoutMode == MODE_ALTERNATE)
                        {
                            // Alternate mode: ap[0] on the top border, three bends outside the
                            // node at ap[1..3], ap[4] on the left border; buildLoopPath rounds
                            // each bend, its side and direction matching the travel order ap[0] to
                            // ap[4].
                            Point2 ap[] = new Point2[5];
                            ap[0] = new Point2((bnX + deltaX) + (double)i * legW, bnY);
                            ap[1] = new Point2(ap[0].getX(), (bnY - v) - (double)i * spacing);
                            ap[4] = new Point2(bnX, bnY + deltaY + (double)i * legH);
                            ap[3] = new Point2((bnX - h) - (double)i * spacing, ap[4].getY());
                            ap[2] = new Point2(ap[3].getX(), ap[1].getY());
                            // Outer loops get wider arcs: with legW = legH = 5, i = 0 gives 6 and
                            // i = 1 gives 8.5.
                            double rArc = loopGap + 0.25D * (double)i * (legW + legH);
                            ChainList np = new ChainList();
                            np.add(ap[0]);
                            np.concat(buildLoopPath(ap[1], rArc, SIDE_NORTH, false, arcSegments));
                            np.concat(buildLoopPath(ap[2], rArc, SIDE_EAST, false, arcSegments));
                            np.concat(buildLoopPath(ap[3], rArc, SIDE_SOUTH, false, arcSegments));
                            np.add(ap[4]);
                            graph.setPath(e, np);
                            continue;
                        }
                        // Default mode: an orthogonal five-point path from the top border around
                        // the corner to the left border. With the example numbers, loop 1 exits at
                        // bnX + 12.5, runs along bnY − 20 and bnX − 20, and ends at (bnX, bnY +
                        // 10).
                        double off = (double)i * offset;
                        ChainList s = new ChainList();
                        s.add(new Point2((bnX + deltaX) + off, bnY));
                        s.add(new Point2((bnX + deltaX) + off, (bnY - LOOP_OFFSET) - off));
                        s.add(new Point2((bnX - LOOP_OFFSET) - off, (bnY - LOOP_OFFSET) - off));
                        s.add(new Point2((bnX - LOOP_OFFSET) - off, bnY + deltaY + off));
                        s.add(new Point2(bnX, bnY + deltaY + off));
                        graph.setPath(e, s);
                    }

                } else
                if (side == SIDE_SOUTH)
                {
                    for (int i = 0; i < selfLoop.length; i++)
                    {
                        Edge e = selfLoop[i];
                        if (layoutMode == MODE_ALTERNATE)
                        {
                            Point2 ap[] = new Point2[5];
                            // Bottom-left corner: vertical directions flip relative to the
                            // SIDE_EAST branch, so the bends run with flag true.
                            ap[0] = new Point2((bnX + deltaX) + (double)i * legW, bnBottom);
                            ap[1] = new Point2(ap[0].getX(), bnBottom + v + (double)i * spacing);
                            ap[4] = new Point2(bnX, bnBottom - deltaY - (double)i * legH);
                            ap[3] = new Point2((bnX - h) - (double)i * spacing, ap[4].getY());
                            ap[2] = new Point2(ap[3].getX(), ap[1].getY());
                            double rArc = loopGap + 0.25D * (double)i * (legW + legH);
                            ChainList np = new ChainList();
                            np.add(ap[0]);
                            np.concat(buildLoopPath(ap[1], rArc, SIDE_WEST, true, arcSegments));
                            np.concat(buildLoopPath(ap[2], rArc, SIDE_SOUTH, true, arcSegments));
                            np.concat(buildLoopPath(ap[3], rArc, SIDE_EAST, true, arcSegments));
                            np.add(ap[4]);
                            graph.setPath(e, np);
                            continue;
                        }
                        double yoff = (double)i * offset;
                        ChainList s = new ChainList();
                        s.add(new Point2((bnX + deltaX) + yoff, bnBottom));
                        s.add(new Point2((bnX + deltaX) + yoff, (bnBottom + LOOP_OFFSET) + yoff));
                        s.add(new Point2((bnX - LOOP_OFFSET) - yoff, (bnBottom + LOOP_OFFSET) + yoff));
                        s.add(new Point2((bnX - LOOP_OFFSET) - yoff, bnBottom - deltaY - yoff));
                        s.add(new Point2(bnX, bnBottom - deltaY - yoff));
                        graph.setPath(e, s);
                    }

                } else
                if (side == SIDE_NORTH)
                {
                    for (int i = 0; i < selfLoop.length; i++)
                    {
                        Edge e = selfLoop[i];
                        if (layoutMode == MODE_ALTERNATE)
                        {
                            Point2 ap[] = new Point2[5];
                            // Top-right corner: ends are measured back from bnRight and the loops
                            // pass right of the node.
                            ap[0] = new Point2((bnRight - deltaX) - (double)i * legW, bnY);
                            ap[1] = new Point2(ap[0].getX(), (bnY - v) - (double)i * spacing);
                            ap[4] = new Point2(bnRight, bnY + deltaY + (double)i * legH);
                            ap[3] = new Point2((bnRight + h) + (double)i * spacing, ap[4].getY());
                            ap[2] = new Point2(ap[3].getX(), ap[1].getY());
                            double rArc = loopGap + 0.25D * (double)i * (legW + legH);
                            ChainList np = new ChainList();
                            np.add(ap[0]);
                            np.concat(buildLoopPath(ap[1], rArc, SIDE_EAST, true, arcSegments));
                            np.concat(buildLoopPath(ap[2], rArc, SIDE_NORTH, true, arcSegments));
                            np.concat(buildLoopPath(ap[3], rArc, SIDE_WEST, true, arcSegments));
                            np.add(ap[4]);
                            graph.setPath(e, np);
                            continue;
                        }
                        double xoff = (double)i * offset;
                        ChainList s = new ChainList();
                        s.add(new Point2((bnRight - deltaX) - xoff, bnY));
                        s.add(new Point2((bnRight - deltaX) - xoff, (bnY - LOOP_OFFSET) - xoff));
                        s.add(new Point2((bnRight + LOOP_OFFSET) + xoff, (bnY - LOOP_OFFSET) - xoff));
                        s.add(new Point2((bnRight + LOOP_OFFSET) + xoff, bnY + deltaY + xoff));
                        s.add(new Point2(bnRight, bnY + deltaY + xoff));
                        graph.setPath(e, s);
                    }

                } else
                if (side == SIDE_WEST)
                    for (int i = 0; i < selfLoop.length; i++)
                    {
                        Edge e = selfLoop[i];
                        if (layoutMode == MODE_ALTERNATE)
                        {
                            Point2 ap[] = new Point2[5];
                            // Bottom-right corner: both axes are mirrored relative to the
                            // SIDE_EAST branch.
                            ap[0] = new Point2((bnRight - deltaX) - (double)i * legW, bnBottom);
                            ap[1] = new Point2(ap[0].getX(), bnBottom + v + (double)i * spacing);
                            ap[4] = new Point2(bnRight, bnBottom - deltaY - (double)i * legH);
                            ap[3] = new Point2((bnRight + h) + (double)i * spacing, ap[4].getY());
                            ap[2] = new Point2(ap[3].getX(), ap[1].getY());
                            double rArc = loopGap + 0.25D * (double)i * (legW + legH);
                            ChainList np = new ChainList();
                            np.add(ap[0]);
                            np.concat(buildLoopPath(ap[1], rArc, SIDE_SOUTH, false, arcSegments));
                            np.concat(buildLoopPath(ap[2], rArc, SIDE_WEST, false, arcSegments));
                            np.concat(buildLoopPath(ap[3], rArc, SIDE_NORTH, false, arcSegments));
                            np.add(ap[4]);
                            graph.setPath(e, np);
                        } else
                        {
                            double spaceOff = (double)i * offset;
                            ChainList s = new ChainList();
                            s.add(new Point2((bnRight - deltaX) - spaceOff, bnBottom));
                            s.add(new Point2((bnRight - deltaX) - spaceOff, (bnBottom + LOOP_OFFSET) + spaceOff));
                            s.add(new Point2((bnRight + LOOP_OFFSET) + spaceOff, (bnBottom + LOOP_OFFSET) + spaceOff));
                            s.add(new Point2((bnRight + LOOP_OFFSET) + spaceOff, bnBottom - deltaY - spaceOff));
                            s.add(new Point2(bnRight, bnBottom - deltaY - spaceOff));
                            graph.setPath(e, s);
                        }
                    }

            }
            nc.next();
            if (gg != 0)
                return;
        }
    }

    private ChainList buildLoopPath(Point2 center, double d, int side, boolean flag, int i)
    {
        ChainList chainlist = new ChainList();
        // Fewer than 2 points per bend leaves just the sharp bend point.
        if (i < 2)
        {
            chainlist.add(center);
            if (LayoutGraph.guard == 0)
                return chainlist;
        }
        // The arc center lies d from the bend along both axes, so the quarter circle meets the two
        // legs d from the bend; NORTH with bend (bx, by) runs between (bx, by + d) and (bx − d,
        // by).
        if (side == SIDE_NORTH)
            return buildArc(SIDE_NORTH, center.translated(-d, d), d, flag, i);
        if (side == SIDE_EAST)
            return buildArc(SIDE_EAST, center.translated(d, d), d, flag, i);
        if (side == SIDE_SOUTH)
            return buildArc(SIDE_SOUTH, center.translated(d, -d), d, flag, i);
        if (side == SIDE_WEST)
            return buildArc(SIDE_WEST, center.translated(-d, -d), d, flag, i);
        if (flag)
            chainlist.reverse();
        return chainlist;
    }

    // picks the corner with the fewest attached edge ends
    private int chooseSide(LayoutGraph graph, Node n)
    {
        boolean flag = false;
        int gg = LayoutGraph.guard;
        Point2 center = graph.getCenter(n);
        int i = 0;
        Box2 bounds = graph.getBoundingBox(n);
        int options[] = new int[4];
        EdgeCursor ec = n.edges();
        do
        {
            if (!ec.ok())
                break;
            Edge e = ec.edge();
            flag = e.isSelfLoop();
            if (gg != 0)
                break;
            // Only fixed edges count: ordinary edges and kept self loops; routable self loops,
            // about to be rerouted, are left out.
            if (!flag || !isRoutableEdge(graph, e))
            {
                ChainList path = graph.getPath(e);
                // Terminal is this node's end point of the path and control its neighbour, so the
                // path needs at least two points here.
                Point2 terminal = (Point2)(e.source() == n ? path.peekFirst() : path.peekLast());
                Point2 control = (Point2)(e.source() == n ? path.get(1) : path.get(path.size() - 2));
                // Where the first segment leaves the node box decides the quadrant; if it cannot
                // be clipped, the terminal itself is used.
                Point2 p = clipToBox(bounds, terminal, control);
                if (p == null)
                    p = terminal;
                double dx = p.getX() - center.getX();
                double dy = p.getY() - center.getY();
                // Quadrant relative to the center: +x+y counts toward WEST, +x−y NORTH, −x−y EAST,
                // and anything else, including points on an axis, SOUTH.
                if (dx > 0.0D && dy > 0.0D)
                {
                    options[SIDE_WEST]++;
                } else
                if (dx > 0.0D && dy < 0.0D)
                {
                    options[SIDE_NORTH]++;
                } else
                if (dx < 0.0D && dy < 0.0D)
                {
                    options[SIDE_EAST]++;
                    if (gg != 0)
                    {
                        options[SIDE_SOUTH]++;
                    }
                } else
                {
                    options[SIDE_SOUTH]++;
                }
            }
            ec.next();
        } while (gg == 0);
        // Ties keep the earlier candidate in the order NORTH, EAST, SOUTH, WEST, so a node with no
        // counted edges gets NORTH.
        i = SIDE_NORTH;
        if (options[SIDE_EAST] < options[i])
            i = SIDE_EAST;
        if (options[SIDE_SOUTH] < options[i])
            i = SIDE_SOUTH;
        if (options[SIDE_WEST] < options[i])
            i = SIDE_WEST;
        return i;
    }

    // where the segment p1-p2 leaves the box, or null if p1 is outside or p2 inside
    private static Point2 clipToBox(Box2 box, Point2 p1, Point2 p2)
    {
        if (box.contains(p1) && !box.contains(p2))
        {
            Point2D.Double p = lineRectIntersection(box.x, box.y, box.getWidth(), box.getHeight(), p1.x, p1.y, p2.x, p2.y, null);
            return new Point2(p.x, p.y);
        } else
        {
            return null;
        }
    }

    private static Point2D.Double lineRectIntersection(double x, double y, double width, double height, double lx1, double ly1, double lx2, double ly2, Point2D.Double result)
    {
        if (result == null)
            result = new Point2D.Double();
        // A start point inside or on the rectangle is carried toward the second point to the
        // border; otherwise it is returned unchanged.
        if (lx1 >= x && ly1 >= y && lx1 <= x + width && ly1 <= y + height)
        {
            double dx = lx2 - lx1;
            double dy = ly2 - ly1;
            // Vertical and horizontal directions are handled apart because slope = dy/dx needs dx
            // non-zero and the top and bottom cases divide by slope.
            if (dx == 0.0D)
                if (dy < 0.0D)
                {
                    result.x = lx1;
                    result.y = y;
                } else
                {
                    result.x = lx1;
                    result.y = y + height;
                }
            else
            if (dy == 0.0D)
                if (dx < 0.0D)
                {
                    result.x = x;
                    result.y = ly1;
                } else
                {
                    result.x = x + width;
                    result.y = ly1;
                }
            else
            {
                double slope = dy / dx;
                if (dx > 0.0D)
                {
                    // Moving right, ty is where the line meets the right edge; above the top it
                    // exits through the top, past the bottom through the bottom. Example: box (0,
                    // 0, 10, 10), from (5, 5) toward (20, 10): slope 1/3, ty ≈ 6.67, exit (10,
                    // 6.67).
                    double ty = ly1 + slope * ((x + width) - lx1);
                    if (ty < y)
                    {
                        result.x = lx1 + (y - ly1) / slope;
                        result.y = y;
                    } else
                    if (ty <= y + height)
                    {
                        result.x = x + width;
                        result.y = ty;
                    } else
                    {
                        result.x = lx1 + ((y + height) - ly1) / slope;
                        result.y = y + height;
                    }
                } else
                {
                    // Moving left, the same test is made against the left edge.
                    double ty = ly1 + slope * (x - lx1);
                    if (ty < y)
                    {
                        result.x = lx1 + (y - ly1) / slope;
                        result.y = y;
                    } else
                    if (ty <= y + height)
                    {
                        result.x = x;
                        result.y = ty;
                    } else
                    {
                        result.x = lx1 + ((y + height) - ly1) / slope;
                        result.y = y + height;
                    }
                }
            }
        } else
        {
            result.x = lx1;
            result.y = ly1;
        }
        return result;
    }

    private boolean isRoutableEdge(LayoutGraph graph, Edge selfLoop)
    {
        // Forced mode treats no loop as routable, so routeSelfLoops only moves loops with their
        // nodes.
        if (forceSelfLoops)
            return false;
        if (savedBends != null)
        {
            DataProvider dp = graph.getDataProvider(keepSelfLoopLayoutKey);
            // In keep mode a loop is rerouted unless the provider marks it true; without a
            // provider each loop is rerouted.
            return dp == null || !dp.getBool(selfLoop);
        } else
        {
            return true;
        }
    }

    private void removeSelfLoops(LayoutGraph graph)
    {
        int guard = LayoutGraph.guard;
        EdgeCursor ec = graph.edges();
        while (ec.ok())
        {
            if (ec.edge().isSelfLoop())
            {
                // Hidden loops are stacked so restoreSelfLoops can unhide them in reverse order.
                savedSelfLoops.push(ec.edge());
                graph.hide(ec.edge());
            }
            ec.next();
            if (guard != 0)
                break;
        }
    }

    private void restoreSelfLoops(LayoutGraph graph)
    {
        int guard = LayoutGraph.guard;
        do
        {
            // Pops until empty, leaving the stack ready for the next removeSelfLoops.
            if (savedSelfLoops.isEmpty())
                break;
            graph.unhide(savedSelfLoops.popEdge());
        } while (guard == 0);
    }

    public boolean isForceSelfLoops()
    {
        return forceSelfLoops;
    }

    public void setForceSelfLoops(boolean forceSelfLoops)
    {
        this.forceSelfLoops = forceSelfLoops;
    }

}
