/*
 * Routes the edges that pass through a shared row side between two nodes, in one of three
 * orthogonal styles chosen by the style byte from context.q(). routeBetweenNodes places a side for
 * each node against the row and calls adjustEdgeEnds to order and port the node's edges. It sizes
 * the gap with computeSegmentOffset plus computeLeftOffset or computeRightOffset, then routes
 * through applyRouting and routeEdgeSegments. Those dispatch to routeWithBends for 1,
 * routeMonotone for 2 and routeStraight otherwise. Every strategy ends in addBendPoints, which
 * appends points to the edge path and segments to a side. EdgeComparator orders edges by the x of
 * points that its constructor stores in an EdgeMarks table.
 */
package app.layout2;

import app.layout.DecodeContext;
import app.layout.PathBuilder;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMarks;
import app.graph.Node2;
import app.geom.Point2;
import app.util.EdgeCollector;
import app.util.ListSorter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract base class that provides orthogonal edge routing strategies
 * (straight, with bend points, and monotone).
 */
abstract class OrthogonalEdgeRouter implements EdgeRouter {
    /** Floating-point comparison tolerance. */
    static final double TOLERANCE = 0.01;

    /**
     * Returns the side for the given node in the given context.
     */
    public abstract Side routeEdge(Node2 node, LayoutContext context);

    /**
     * Orders the edges at the given node and assigns their ports,
     * restoring the stored ports of marked edges afterwards.
     */
    public static void adjustEdgeEnds(
        Node2 node, Side rowSide, Side colSide, LayoutContext context
    ) {
        // Edges whose span mark holds a PortInfo are gathered first, so their stored ports can be
        // written back after the port assigner has run for the node.
        DecodeContext decode = context.b();
        EdgeMarks spanMap = context.d();
        EdgeMarks oeMap = context.i();
        EdgeCollector spanEdges = new EdgeCollector(decode);
        for (EdgeCursor iter = node.j(); iter.d(); iter.b()) {
            Edge e = iter.h();
            if (spanMap.a(e) instanceof RouterConfig.PortInfo) {
                spanEdges.a(e);
            }
        }
        // Ordering runs only when node.b() is positive. createComparator also writes each entry's
        // point into oeMap, which the comparator then reads.
        if (node.b() > 0) {
            Comparator comp =
                createComparator(rowSide.j(), oeMap);
            node.a(comp);
        }
        if (node.c() > 0) {
            Comparator comp =
                createComparator(colSide.i(), oeMap);
            node.b(comp);
        }
        // A node accepted by either tester predicate gets a new PortSetter built with byte 0; any
        // other node uses the assigner that context.c returns for it.
        PortAssigner setter = null;
        NodeTester tester = context.o();
        if (tester.d(node)
            || tester.c(node)
        ) {
            setter = new PortSetter((byte) 0);
        } else {
            setter = context.c(node);
        }
        // The side lists go to the setter only when it is a PortSetter that context.a approves.
        // They are set before setter.a and reset to null after it, so the setter does not keep
        // them beyond this node.
        boolean osetter = false;
        if (setter instanceof PortSetter) {
            osetter = context.a((PortSetter)setter);
        }
        if (osetter) {
            PortSetter ps = (PortSetter)setter;
            if (node.b() > 0) {
                ps.a(rowSide.j());
            }
            if (node.c() > 0) {
                ps.b(colSide.i());
            }
        }
        setter.a(decode, node);
        if (osetter) {
            PortSetter ps = (PortSetter)setter;
            if (node.b() > 0) {
                ps.a(null);
            }
            if (node.c() > 0) {
                ps.b(null);
            }
        }
        // Each collected edge is removed from the collector and its mark read again. Only a mark
        // that is still a PortInfo is applied: pinfo.a(true) goes through decode.p into decode.a,
        // and pinfo.a(false) goes through decode.q into decode.b.
        for (EdgeCursor iter =
                spanEdges.l(); iter.d(); iter.b()
        ) {
            Edge self = iter.h();
            spanEdges.c(self);
            Object val = spanMap.a(self);
            if (val instanceof RouterConfig.PortInfo) {
                RouterConfig.PortInfo pinfo =
                    (RouterConfig.PortInfo)val;
                decode.a(self, decode.p(pinfo.a(true)));
                decode.b(self, decode.q(pinfo.a(false)));
            }
        }
    }


    /**
     * Places the sides of the two nodes next to the given side and
     * routes the edges between them.
     */
    public void routeBetweenNodes(
        Side row, Node2 src, Node2 tgt, LayoutContext context
    ) {
        DecodeContext decode = context.b();
        // context.m() decides whether a NodeRouter pass runs for each of the two nodes.
        boolean router = context.m();
        Side srcSide = context.a(src);
        // The source side is moved by the difference of the r().e() values in the first coordinate
        // only. With row 100 and side 40, the shift is 60.
        srcSide.a(src, decode);
        srcSide.a(row.r().e()
            - srcSide.r().e(), 0.0);
        // The row is passed as the column side and rowSide is null, so only the node.c() branch
        // orders edges, using row.i().
        OrthogonalEdgeRouter.adjustEdgeEnds(src, null, row, context);
        if (router) {
            NodeRouter nr = new NodeRouter(src, decode, context.c(), context.d());
            nr.a(srcSide, context, null, row.i());
        }
        // The segment offset for row.i() is widened by computeLeftOffset. The side is then moved
        // by top - leftOffset - srcSide.d(); with top 200, offset 30 and d 150 that is 20.
        double leftOffset = this.computeSegmentOffset(row.i(), decode, true, context, srcSide);
        leftOffset = this.computeLeftOffset(row, leftOffset, context);
        double top = row.b();
        srcSide.a(0.0, top
            - leftOffset
            - srcSide.d());
        row.a(src, decode);
        row.a(srcSide, false);
        Side tgtSide = context.a(tgt);
        tgtSide.a(tgt, decode);
        tgtSide.a(row.r().e()
            - tgtSide.r().e(), 0.0);
        // The target is the mirror case. The row is passed as rowSide, routing uses row.j(), and
        // tgtSide is moved by bottom + rightOffset - tgtSide.b().
        OrthogonalEdgeRouter.adjustEdgeEnds(tgt, row, null, context);
        if (router) {
            NodeRouter nr = new NodeRouter(tgt, decode, context.c(), context.d());
            nr.a(tgtSide, context, row.j(), null);
        }
        double rightOffset = this.computeSegmentOffset(row.j(), decode, false, context, tgtSide);
        rightOffset = this.computeRightOffset(row, rightOffset, context);
        double bottom = row.d();
        tgtSide.a(0.0, bottom
            + rightOffset -
            tgtSide.b());
        row.a(tgt, decode);
        row.a(tgtSide, false);
        // applyRouting routes the row.i() edges against srcSide, and routeEdgeSegments routes the
        // row.j() edges against tgtSide.
        applyRouting(srcSide, row, row, context);
        OrthogonalEdgeRouter.routeEdgeSegments(
            tgtSide, row, row, context
        );
    }


    /**
     * Returns the spacing required before the given side for the edges
     * of its first edge list.
     */
    public double computeLeftOffset(
        Side rowSide,
        double segmentOffset,
        LayoutContext context
    ) {
        DecodeContext decode = context.b();
        List side = rowSide.i();
        // The list must hold at least one entry, because get(0) runs before the size test.
        Side.SideEntry se = (Side.SideEntry)side.get(0);
        // The short path applies when there is at most one entry and its coordinate equals
        // decode.r(edge).a() exactly. For example, j 5, spacings 4, 8 and 6, and off 3 give max(0,
        // 8 - 3) = 5.
        if (side.size() <= 1
            && decode.r(se.a()).a() == se.b()
        ) {
            EdgeSpacing spacing = context.b(se.a());
            double off = 0.0;
            Side.SideBounds ec = rowSide.r();
            if (ec != null) {
                // off is bounds c() minus rowSide.b(), or 0 when the side has no bounds.
                off = ec.c()
                    - rowSide.b();
            }
            return Math.max(
                0.0,
                Math.max(
                    context.j(),
                    Math.max(
                        spacing.a(),
                        Math.max(spacing.b(), spacing.c())
                    )
                )
                - off
            );
        }
        // spc keeps the largest spacing.b(). sp1 is the jog width and sp2 is the room between the
        // entry and rowSide.b(). o1 keeps what spacing.a() needs beyond sp1 + sp2, and o2 keeps
        // what spacing.c() needs beyond sp2.
        double spc = 0.0;
        double o1 = 0.0;
        double o2 = 0.0;
        for (int j = 0; j < side.size(); j++) {
            Side.SideEntry x = (Side.SideEntry)side.get(j);
            Edge e = x.a();
            EdgeSpacing spacing = context.b(e);
            spc = Math.max(spc, spacing.b());
            double sp1 = Math.abs(x.b() - decode.r(e).a());
            double l2 = decode.t(e.d()) * 0.5;
            PathBuilder out = decode.q(e);
            double h = out.b()
                + l2;
            double sp2 = x.c() - h - rowSide.b();
            o1 = Math.max(
                o1,
                Math.max(0.0, spacing.a() - sp1 - sp2)
            );
            o2 = Math.max(o2, Math.max(0.0, spacing.c() - sp2));
        }
        // With spc 4, k 5, segmentOffset 10 and o2 7, the sum is 5 + 10 + 7 = 22. That wins over a
        // j of 10 and an o1 of 3.
        return Math.max(
            context.j(),
            Math.max(
                o1,
                Math.max(spc, context.k())
                + segmentOffset
                + Math.max(o2, context.k())
            )
        );
    }

    /**
     * Returns the spacing required after the given side for the edges
     * of its second edge list.
     */
    public double computeRightOffset(
        Side rowSide,
        double segmentOffset,
        LayoutContext context
    ) {
        List side = rowSide.j();
        Side.SideEntry se = (Side.SideEntry)side.get(0);
        // This mirrors computeLeftOffset, using s() in place of r(). The list must also be
        // non-empty here.
        if (side.size() <= 1
            && context.b().s(se.a())
                .a() == se.b()
        ) {
            EdgeSpacing spacing = context.b(se.a());
            double off = 0.0;
            Side.SideBounds ec = rowSide.r();
            if (rowSide.r() != null) {
                // off here is rowSide.d() minus bounds d(), which measures past the far edge
                // rather than the near one.
                off = rowSide.d()
                    - ec.d();
            }
            return Math.max(
                0.0,
                Math.max(
                    context.j(),
                    Math.max(
                        spacing.a(),
                        Math.max(spacing.b(), spacing.c())
                    )
                )
                - off
            );
        }
        double spc = 0.0;
        double o1 = 0.0;
        double o2 = 0.0;
        // The spacing roles are swapped from computeLeftOffset: spc keeps spacing.c() and o2 uses
        // spacing.b(). sp2 is measured back from rowSide.d().
        for (int j = 0; j < side.size(); j++) {
            Side.SideEntry x = (Side.SideEntry)side.get(j);
            Edge e = x.a();
            Node2 tgt = e.c();
            EdgeSpacing spacing = context.b(e);
            spc = Math.max(spc, spacing.c());
            double sp1 = Math.abs(context.b().s(e)
                    .a() - x.b());
            double l2 = context.b().t(tgt) * 0.5;
            PathBuilder js = context.b().p(e);
            l2 += -(js.b());
            double sp2 = rowSide.d() - (x.c()
                + l2);
            o1 = Math.max(
                o1,
                Math.max(0.0, spacing.a() - sp1 - sp2)
            );
            o2 = Math.max(o2, Math.max(0.0, spacing.b() - sp2));
        }
        // The terms appear in a different order from computeLeftOffset, but the sum is the same,
        // so each side's spacing stays at least context.k().
        return Math.max(
            context.j(),
            Math.max(
                o1,
                Math.max(o2, context.k())
                + segmentOffset
                + Math.max(spc, context.k())
            )
        );
    }

    public static void routeEdgeSegments(
        Side rowSide,
        Side colSide,
        Side colSeg,
        LayoutContext context
    ) {
        // The j() list of colSide is wrapped in a LeftRouteContext. Any style other than 1 or 2,
        // including 0, is routed straight.
        LeftRouteContext erc =
            new LeftRouteContext(colSide.j(), rowSide, context);
        byte style = context.q();
        switch (style) {
            case 1: {
                routeWithBends(colSide, colSeg, erc, context);
                return;
            }
            case 2: {
                routeMonotone(colSide, colSeg, erc, context);
                return;
            }
            default: {
                routeStraight(colSide, colSeg, erc, context);
                break;
            }
        }
    }

    public static void applyRouting(
        Side rowSide, Side colSide, Side colSeg, LayoutContext context
    ) {
        // The i() list of colSide is wrapped in a RightRouteContext, with the same style dispatch
        // as routeEdgeSegments.
        RightRouteContext rrc =
            new RightRouteContext(colSide.i(), rowSide, context);
        byte style = context.q();
        switch (style) {
            case 1: {
                routeWithBends(colSide, colSeg, rrc, context);
                return;
            }
            case 2: {
                OrthogonalEdgeRouter.routeMonotone(colSide, colSeg, rrc, context);
                return;
            }
            default: {
                OrthogonalEdgeRouter.routeStraight(colSide, colSeg, rrc, context);
                break;
            }
        }
    }

    private static void routeStraight(
        Side rowSide,
        Side colSide,
        RouteContext ec,
        LayoutContext context
    ) {
        DecodeContext decode = context.b();
        NodeTester tester = context.o();
        List s = ec.a();
        for (int j = 0; j < s.size(); j++) {
            Side.SideEntry num = (Side.SideEntry)s.get(j);
            Edge e = num.a();
            PathBuilder jp = decode.b((Object) e);
            Point2 p1 = ec.a(decode, num);
            Point2 p2 = ec.b(decode, num);
            double x1 = p1.a();
            double x2 = p2.a();
            // jy is the coordinate of the horizontal run, taken from the route context for the two
            // endpoints.
            double jy = ec.a(p1, p2, e);
            boolean noJump = false;

            EdgeSpacing spacing = context.b(e);
            Node2 testNode = ec.a(e);
            // The node tested here is ec.a(e). If context.f holds and x1 and x2 lie within
            // tolerance, no segment is added to colSide for this edge.
            if (context.f(testNode)) {
                if (!tester.c(testNode) && !tester.d(testNode) &&
                    ec.a(x1, x2, spacing)
                ) {
                    List bends = ec.a(x1, x2, jy, spacing);
                    addBendPoints(colSide, p1, p2, jp, bends);
                } else if (Math.abs(x2 - x1) > OrthogonalEdgeRouter.TOLERANCE) {
                    List bends = ec.a(x1, x2, jy);
                    addBendPoints(colSide, p1, p2, jp, bends);
                }
                noJump = true;
            }
            // For p1 (10,0), p2 (40,100) and jy 50, the points are (10,50) and (40,50). When x
            // values match, the empty list still yields the direct segment.
            if (!noJump) {
                List elbow = new ArrayList();
                if (Math.abs(p1.a() - p2.a()) > OrthogonalEdgeRouter.TOLERANCE) {
                    elbow.add(new Point2(p1.a(), jy));
                    elbow.add(new Point2(p2.a(), jy));
                }
                addBendPoints(colSide, p1, p2, jp, elbow);
            }
            // rowSide.a(e) runs for every edge, whichever branch routed it.
            rowSide.a(e);
        }
    }

    /**
     * Routes edges with bends of the configured size, adding the bend
     * points to the path of each edge.
     */
    private static void routeWithBends(
        Side rowSide,
        Side colSide,
        RouteContext ec,
        LayoutContext context
    ) {
        DecodeContext decode = context.b();
        List s = ec.a();
        // bend is the corner size. computeSegmentOffset reads the same context.s() value for style
        // 1.
        double bend = context.s();
        NodeTester tester = context.o();
        for (int j = 0; j < s.size(); j++) {
            Side.SideEntry num = (Side.SideEntry)s.get(j);
            Edge e = num.a();
            PathBuilder jp = decode.b((Object) e);
            Point2 p1 = ec.a(decode, num);
            Point2 p2 = ec.b(decode, num);
            double x1 = p1.a();
            double z1 = p1.b();
            double x2 = p2.a();
            double z2 = p2.b();
            double jy = ec.a(p1, p2, e);
            double ew = Math.abs(x1 - x2);
            route: {
                // A near-vertical edge adds one direct segment to colSide and no path points.
                if (ew < OrthogonalEdgeRouter.TOLERANCE) {
                    colSide.b(x1, z1, x2, z2);
                    break route;
                }
                // Unlike routeStraight, the f test here uses e.c(), while the tester checks and
                // bend lists use ec.a(e).
                Node2 testNode = e.c();
                if (context.f(testNode)) {
                    Node2 routeNode = ec.a(e);
                    EdgeSpacing spacing = context.b(e);
                    if (!tester.c(routeNode) && !tester.d(routeNode) &&
                        ec.a(x1, x2, spacing)
                    ) {
                        List bends = ec.a(x1, x2, jy, spacing);
                        addBendPoints(colSide, p1, p2, jp, bends);
                    } else if (Math.abs(x2 - x1) > OrthogonalEdgeRouter.TOLERANCE) {
                        List bends = ec.a(x1, x2, jy);
                        addBendPoints(colSide, p1, p2, jp, bends);
                    }
                    break route;
                }
                // When two full corners do not fit, the corners shrink to half the width. With
                // bend 10 and ew 15 (15 < 21), the offset is 7.5, giving points at jy - 7.5 and jy
                // + 7.5.
                if (ew < (2.0 * bend) + 1.0) {
                    double offset = Math.min(bend, ew * 0.5);
                    double close = jy - offset;
                    double open = jy + offset;
                    List faceCtrlPoints = new ArrayList();
                    faceCtrlPoints.add(new Point2(x1, close));
                    faceCtrlPoints.add(new Point2(x2, open));
                    addBendPoints(colSide, p1, p2, jp, faceCtrlPoints);
                    break route;
                }
                // For x1 0, x2 100, jy 50 and bend 10, the points are (0,40), (10,50), (90,50) and
                // (100,60), so each corner is cut by bend.
                List elbow = new ArrayList();
                elbow.add(new Point2(x1, jy - bend));
                if (x1 < x2) {
                    elbow.add(new Point2(x1 + bend, jy));
                    elbow.add(new Point2(x2 - bend, jy));
                } else {
                    elbow.add(new Point2(x1 - bend, jy));
                    elbow.add(new Point2(x2 + bend, jy));
                }
                elbow.add(new Point2(x2, jy + bend));
                addBendPoints(colSide, p1, p2, jp, elbow);
            }
            rowSide.a(e);
        }
    }

    private static void routeMonotone(
        Side rowSide,
        Side colSide,
        RouteContext ec,
        LayoutContext context
    ) {
        DecodeContext decode = context.b();
        List s = ec.a();
        for (int j = 0; j < s.size(); j++) {
            Side.SideEntry num = (Side.SideEntry)s.get(j);
            Edge e = num.a();
            Point2 p1 = ec.a(decode, num);
            Point2 p2 = ec.b(decode, num);
            // The bend list comes entirely from the route context, using the edge and the two x
            // values.
            List numList = ec.a(e, p1.a(), p2.a());
            PathBuilder jp = decode.b((Object) e);
            addBendPoints(colSide, p1, p2, jp, numList);
            rowSide.a(e);
        }
    }

    private static void addBendPoints(
        Side colSide,
        Point2 p1,
        Point2 p2,
        PathBuilder jp,
        List bp
    ) {
        // Only the intermediate points go into the path; p1 and p2 do not. Each point also adds a
        // segment from the previous point, and a final segment reaches p2. An empty list yields
        // the single segment p1 to p2.
        Point2 last = p1;
        for (int bpn = 0; bpn < bp.size(); bpn++) {
            Point2 bc = (Point2)bp.get(bpn);
            jp.a(bc.a(), bc.b());
            colSide.b(
                last.a(), last.b(),
                bc.a(), bc.b()
            );
            last = bc;
        }
        colSide.b(
            last.a(), last.b(),
            p2.a(), p2.b()
        );
    }

    /**
     * Returns the maximum extent of an edge on the left side
     * of a node.
     */
    static double maxLeftExtent(List list, LayoutContext context) {
        // The result is the largest spacing.b() over the entries, or 0 for an empty list.
        double max = 0.0;
        for (int j = 0; j < list.size(); j++) {
            Side.SideEntry num = (Side.SideEntry)list.get(j);
            max = Math.max(max, context.b(num.a()).b());
        }
        return max;
    }

    /**
     * Returns the maximum extent of an edge on the right side
     * of a node.
     */
    static double maxRightExtent(List list, LayoutContext context) {
        // The result is the largest spacing.c() over the entries, or 0 for an empty list.
        double max = 0.0;
        for (int j = 0; j < list.size(); j++) {
            Side.SideEntry num = (Side.SideEntry)list.get(j);
            max = Math.max(max, context.b(num.a()).c());
        }
        return max;
    }

    /**
     * Computes the spacing needed for the listed edges when
     * monotone routing is used.
     */
    static double computeSpacing(
        List list, boolean n, LayoutContext context
    ) {
        double maxSpace = 0.0;
        double manhat = 0.0;
        DecodeContext decode = context.b();
        for (int j = 0; j < list.size(); j++) {
            Side.SideEntry se = (Side.SideEntry)list.get(j);
            Edge e = se.a();
            // With n true, d is the distance from decode.r(e).a() to the entry coordinate.
            // Otherwise it is the distance from the entry to decode.s(e).a().
            double d = Math.abs(
                ((n)
                    ? decode.r(e).a() : se.b())
                - ((n)
                    ? se.b() : decode.s(e).a())
            );
            double r = context.r();
            // manhat holds only the current edge's value, and maxSpace keeps the maximum. With r
            // 10, d 6 and t 0.5, sqrt(100 - 36) = 8 beats 3, so the value is 8.
            manhat =
                Math.max(
                    d < r
                        ? Math.sqrt(Math.pow(r, 2.0) - Math.pow(d, 2.0)) : 0.0,
                    context.t() * d
                );
            maxSpace = Math.max(maxSpace, manhat);
        }
        return maxSpace;
    }


    /**
     * Computes the offset from the node side where the edges
     * of this side should be positioned.
     */
    public static double computeSegmentOffset(
        List list,
        DecodeContext decode,
        boolean left,
        LayoutContext context,
        Side side
    ) {
        byte style = context.q();
        // Monotone routing skips the rest and uses computeSpacing.
        if (style == 2) {
            return computeSpacing(list, left, context);
        }
        // The list must be non-empty. The first edge picks the node whose f and e flags apply to
        // all entries: e.c() when left is true, e.d() otherwise.
        Side.SideEntry num = (Side.SideEntry)list.get(0);
        Edge e = num.a();
        Node2 n =
            (left)
                ? e.c() : e.d();
        double halfBend =
            context.s();
        // ew2 is the bend size for style 1 and 0 for other styles.
        double ew2 =
            (style == 1)
                ? halfBend : 0.0;
        boolean isExit = context.f(n);
        boolean isSource = context.e(n);
        double offset = 0.0;
        double outRoutes = 0.0;
        double inRoutes = 0.0;
        Side.SideBounds sc = side.r();
        for (int j = 0; j < list.size(); j++) {
            num = (Side.SideEntry)list.get(j);
            e = num.a();
            double p1 =
                (left)
                    ? decode.r(e).a() : num.b();
            double p2 =
                (left)
                    ? num.b() :
                decode.s(e).a();
            EdgeSpacing spacing =
                context.b(num.a());
            double y1 = sc.a();
            double y2 = sc.b();
            // hint is set when the edge jogs beyond tolerance and its end at this side falls
            // strictly inside the bounds (a, b) or near the bound picked by jog direction. For
            // left, the test is p2 within spacing.b() + ew2; for right, it is p1 within
            // spacing.c() + ew2.
            boolean hint =
                Math.abs(p1 - p2) > OrthogonalEdgeRouter.TOLERANCE
                    && ((left
                    && ((y1 < p2
                    && y2 > p2)
                || Math.abs(p2 - ((p2 > p1)
                    ? y2 : y1)) < (spacing.b() + ew2)))
                || (!left
                && ((y1 < p1
                && y2 > p1)
                || Math.abs(p1 - ((p2 > p1)
                    ? y1 : y2)) < (spacing.c() + ew2)))
            );
            // For a node where e holds but f does not, downward and upward jogs are counted
            // separately.
            if (isSource && !isExit) {
                if (p1 < p2) {
                    ++inRoutes;
                }
                if (p1 > p2) {
                    ++outRoutes;
                }
            }
            // In style 0, only a node with f set and a hinted edge raises the offset, and only to
            // context.k().
            if (style == 0) {
                if (isExit && hint) {
                    offset = Math.max(offset, context.k());
                }
                continue;
            }
            if (style != 1) {
                continue;
            }
            // In style 1, a node with f set needs 3·ew2 for hinted edges and ew2 otherwise. For
            // other nodes, a jog wider than 2·ew2 + 1 needs 2·ew2; a narrower jog needs its own
            // width but at least ew2.
            if (isExit) {
                if (hint) {
                    offset = Math.max(offset, 3.0 * ew2);
                    continue;
                }
                offset = Math.max(offset, ew2);
                continue;
            }
            if (Math.abs(p2 - p1) > (2.0 * ew2) + 1.0) {
                offset = Math.max(offset, 2.0 * ew2);
                continue;
            }
            offset = Math.max(offset, Math.max(Math.abs(p2 - p1), ew2));
        }
        // The larger count beyond one adds that many steps of context.l(). For example, 3 out, 1
        // in and l 4 add 8.
        if (isSource && !isExit) {
            double top = context.l();
            offset += Math.max(
                0.0,
                Math.max((outRoutes - 1.0) * top, (inRoutes - 1.0) * top)
            );
        }
        return offset;
    }

    /**
     * Creates a comparator for the edge list that orders the edges using
     * the coordinates stored in a table.
     */
    public static Comparator createComparator(List list, EdgeMarks emap) {
        // The comparator constructor writes into emap, so its entries change before any comparison
        // runs.
        return new EdgeComparator(list, emap);
    }

    /**
     * Compares edges using the points stored for them in a table.
     */
    private static class EdgeComparator implements Comparator {
        /**
         * Stores the coordinates for each edge.
         */
        private EdgeMarks edgeMap;

        /**
         * Constructs a new comparator using the given table.
         */
        public EdgeComparator(List list, EdgeMarks emap) {
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                Side.SideEntry se = (Side.SideEntry)iter.next();
                // Each entry's d() point is stored under its edge. A repeated edge keeps the point
                // stored last.
                emap.a(se.a(), se.d());
            }
            edgeMap = emap;
        }

        /**
         * Compares two edges using the coordinates stored in the table.
         *
         * @return the comparison of the x coordinates of the stored points,
         * or 0 if a point is missing for either edge.
         */
        public int compare(Object o1, Object o2) {
            Edge e1 = (Edge)o1;
            Edge e2 = (Edge)o2;
            int result = 0;
            // When either edge has no stored point, the result is 0, so that pair counts as equal.
            if (edgeMap.a(e1) != null
                && edgeMap.a(e2) != null
            ) {
                Point2 p1 = (Point2)edgeMap.a(e1);
                Point2 p2 = (Point2)edgeMap.a(e2);
                result = ListSorter.a(p1.a(), p2.a());
            }
            return result;
        }
    }
}
