/*
 * Radial tree layouter. Once configure supplies a per-edge map of preferred angles, it spreads a
 * node's children across its angular span so that each child sits near its preferred angle,
 * growing the child radii until the arrangement fits. usesLengths decides for each node whether
 * this path or the superclass behaviour applies. orderChildren either keeps the edge order when
 * frozen, sorts by the weights map through WeightComparator, or defers to the superclass.
 */
package app.graph.layout;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.ListCell;
import app.base.Node;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import app.layout2.RadialLayouter;
import app.graph.radial.RadialNodeInfo;

class RadialLayout extends RadialLayouter {

    TypedStore levelMarks;

    EdgeMap lengths;

    EdgeMap weights;

    boolean hasLengths = false;

    /**
     * This is the largest allowed gap, in degrees, between a child's centre and its preferred
     * angle before balanceChildren grows the radii. Each overflow raises it by 10, and
     * balanceChildren does not restore it.
     */
    double arcSpan = 90D;

    private boolean frozen = false;

    public EdgeMap getWeights() {
        return weights;
    }

    public void setWeights(EdgeMap weights) {
        this.weights = weights;
    }

    public boolean isFrozen() {
        return frozen;
    }

    /**
     * When frozen, the out-edge order is left as it is; otherwise sortChildren sorts children by
     * ascending weight, and if that is off the superclass ordering is used.
     */
    protected void orderChildren(Node parent) {
        if (frozen)
            return;
        if (isSortChildren()) {
            parent.sortOutEdges(new WeightComparator(this));
            return;
        }
        super.orderChildren(parent);
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    void setArcSpan(double arcSpan) {
        this.arcSpan = arcSpan;
    }

    double getArcSpan() {
        return arcSpan;
    }

    /**
     * After this call, every node whose first in-edge has an entry in lengths is balanced by
     * preferred angle.
     */
    void configure(EdgeMap lengths, TypedStore levelMarks) {
        this.levelMarks = levelMarks;
        this.lengths = lengths;
        hasLengths = true;
    }

    /**
     * Nodes handled by lengths get fixed spans: leaves take the leaf angle and inner nodes take
     * the child angle span.
     */
    protected double getAngleSpan(Node current) {
        if (!usesLengths(current))
            return super.getAngleSpan(current);
        if (current.outDegree() == 0)
            return getLeafAngle();
        else
            return getChildAngleSpan();
    }

    protected void balanceChildren(Node n) {
        if (!usesLengths(n)) {
            super.balanceChildren(n);
            return;
        }
        // Each pass lays the children out across the span and checks fit and deviation. On failure
        // it scales every child's radius by 1 + growthFactor; the loop ends only through the
        // return below.
        double growthFactor = getGrowthFactor();
        double sumAngle = getAngleSpan(n);
        EdgeList childrenList = new EdgeList(n.outEdges());
        while (true) {
            // With sumAngle 120, for example, the span runs from fromAngle 120 to fromLevel 240,
            // centred on 180.
            double fromLevel = (360D - sumAngle) / 2D + sumAngle;
            // This is called at the start of every pass, after the previous pass has changed the
            // radii.
            computeAngleOffsets(n);
            double fromAngle = (360D - sumAngle) / 2D;
            ListCell prevCell = null;
            RadialNodeInfo prevInfo = null;
            for (ListCell cell = childrenList.firstCell(); cell != null; cell = cell.next()) {
                Edge e = (Edge) cell.getValue();
                RadialNodeInfo ci = getNodeInfo(e.target());
                double cn = lengths.getDouble(e);
                // ms is the gap between where the child's centre would sit and its preferred
                // angle. For example, fromAngle 120, rightShift 15 and a preferred angle of 150
                // give ms 15, which is kept as extraAngle before the child.
                double ms = cn - (fromAngle + ci.rightShift);
                // A child that would run past the span end is pulled back. If it fits, it is
                // placed to end exactly at fromLevel; if not, it gets a non-positive amount
                // derived from its overrun.
                if (ms >= 0D && cn + ci.leftShift >= fromLevel) {
                    if (fromAngle + ci.getTotalAngle() <= fromLevel)
                        ms = fromLevel - fromAngle - ci.getTotalAngle();
                    else
                        ms = 2D * (fromLevel - (cn + ci.leftShift));
                }
                ci.extraAngle = 0D;
                if (ms >= 0D) {
                    ci.extraAngle = ms;
                    prevCell = cell;
                    prevInfo = ci;
                } else {
                    // A deficit is met halfway, capped at half the child's width. For example, a
                    // preferred angle of 130 with fromAngle 120 and rightShift 15 gives ms -5, so
                    // the child moves back 2.5.
                    if (-ms > ci.leftShift + ci.rightShift)
                        ms = (ci.leftShift + ci.rightShift) / 2D;
                    else
                        ms /= -2D;
                    fromAngle -= ms;
                    // If the shift leaves the child straddling the span end, ms is recomputed so
                    // that the child ends at fromLevel.
                    if (fromAngle <= fromLevel && fromAngle + ci.getTotalAngle() > fromLevel) {
                        double start = fromAngle + ms;
                        ms = start + ci.getTotalAngle() - fromLevel;
                        fromAngle = start - ms;
                    }
                    // take the missing angle from the extra angles of earlier children
                    while (prevCell != null && ms > prevInfo.extraAngle) {
                        ms -= prevInfo.extraAngle;
                        prevInfo.extraAngle = 0D;
                        prevCell = prevCell.previous();
                        if (prevCell == null) {
                            prevInfo = null;
                            break;
                        }
                        prevInfo = getNodeInfo(((Edge) prevCell.getValue()).target());
                    }
                    // Whatever earlier extra angles could not cover is added back, so the child
                    // shifts only as far as free space allows.
                    if (prevCell != null)
                        prevInfo.extraAngle -= ms;
                    else
                        fromAngle += ms;
                }
                fromAngle += ci.getTotalAngle();
            }

            // Only a layout that ends within the span is tested against arcSpan; any other layout
            // goes straight to radius growth.
            if (fromAngle <= fromLevel) {
                // largest deviation of a child from its preferred angle
                double delta = 0D;
                double d = (360D - sumAngle) / 2D;
                for (EdgeCursor c = n.outEdges(); c.ok(); c.next()) {
                    Edge e = c.edge();
                    Node tn = e.target();
                    double cn = lengths.getDouble(e);
                    RadialNodeInfo ci = getNodeInfo(tn);
                    // The child's centre is the running start plus its extra angle plus its right
                    // shift. For example, d 120, extra 10 and right shift 15 give 145, which
                    // deviates by 5 from a preferred angle of 150.
                    double center = d + ci.extraAngle + ci.rightShift;
                    double dev = Math.abs(center - cn);
                    if (delta < dev)
                        delta = Math.abs(center - cn);
                    d += ci.getTotalAngle();
                }
                if (delta <= arcSpan)
                    return;
            }

            // grow the children's radii and try again
            boolean overflow = false;
            for (NodeCursor iv = n.successors(); iv.ok(); iv.next()) {
                Node ch = iv.node();
                double radius = getNodeInfo(ch).radius * (1.0D + growthFactor);
                // An infinite radius is replaced by the node distance, and arcSpan is then widened
                // by 10, so repeated growth loosens the tolerance.
                if (Double.isInfinite(radius)) {
                    radius = getNodeDistance();
                    overflow = true;
                }
                getNodeInfo(ch).radius = radius;
            }
            if (overflow)
                arcSpan += 10D;
        }
    }

    boolean usesLengths(Node n) {
        // Roots, and nodes whose first in-edge has no entry, fall back to the superclass, as does
        // every node before configure is called.
        if (!hasLengths || n.inDegree() == 0) {
            return false;
        } else {
            return lengths.get(n.firstInEdge()) != null;
        }
    }
}
