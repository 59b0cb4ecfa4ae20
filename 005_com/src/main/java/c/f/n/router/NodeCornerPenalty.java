/*
 * Penalizes routes that leave or enter a node too near its corners, meaning within the configured
 * corner margin of the node box's sides. setUp activates it only when both the corner penalty and
 * the margin are positive, then caches the target node's bounds and those bounds shrunk by the
 * margin. penaltyFor and collectCandidates work on the source side: the first charges a step out
 * of the step's nodes whose interval strays past the shrunk source box, the second builds start
 * states whose intervals are clipped to it. applyCost, computePenalty and addInterval handle the
 * target side, acting on moves from a node not inside the target bounds into one inside them.
 */
package c.f.n.router;

import lib.geom.Rect;
import lib.layout.Cell;
import lib.layout.DecodeContext;
import lib.layout.Port;

import java.util.Iterator;
import java.util.List;

class NodeCornerPenalty extends PenaltyBase implements NodeBoxListener {
    /**
     * Tolerance for interval ends and containment tests, so values within a millionth still count
     * as inside.
     */
    private static final double EPSILON = 0.000001d;

    private double margin;

    private double cost;

    /**
     * Bounds of the step's target node, set in setUp only while active and cleared by clearBox.
     */
    private Rect nodeBox;

    /**
     * minY, maxY, minX and maxX are the target bounds shrunk by margin on each side, the range an
     * interval may occupy without a corner penalty.
     */
    private double minY;

    private double maxY;

    private double minX;

    private double maxX;

    private boolean active = false;

    protected void setUp(RoutingStep step) {
        super.setUp(step);
        margin = step.getSettings().getCornerMargin();
        cost = step.getSettings().getPenalties().getCornerPenalty();
        // Both values must be positive; otherwise no listener is added and the penalty methods
        // return zero or skip.
        active = cost > 0.0 && margin > 0.0;
        if (active) {
            step.getListeners().add((NodeBoxListener) this);
            nodeBox = getContext().getGraph().getBounds(getStep().getEdge().target());
            // E.g. a 100 by 40 box at (0, 0) with margin 5 gives x from 5 to 95 and y from 5 to
            // 35.
            minY = nodeBox.getY() + margin;
            maxY = nodeBox.getY() + nodeBox.getHeight() - margin;
            minX = nodeBox.getX() + margin;
            maxX = nodeBox.getX() + nodeBox.getWidth() - margin;
        }
    }

    protected void tearDown(RoutingStep step) {
        super.tearDown(step);
        if (active) {
            step.getListeners().remove((NodeBoxListener) this);
        }
    }

    protected void release(RoutingStep step) {
        super.release(step);
        if (active) {
            step.getListeners().remove((NodeBoxListener) this);
        }
    }

    protected void clearBox() {
        super.clearBox();
        nodeBox = null;
    }

    /**
     * Charges the full cost only on a step out of the step's nodes: the visited node lies outside
     * them and its predecessor inside. A horizontal interval is compared with the source box's
     * vertical extent and a vertical one with its horizontal extent, each shrunk by margin.
     */
    protected double penaltyFor(RouteState visit) {
        boolean dropWrongDebug = RouteOptions.debug;
        if (!active) {
            return 0.0;
        }

        final RoutingStep step = getStep();
        if (step.contains(visit.getNode())) {
            return 0.0;
        }

        RouteState from = visit.getPrevious();
        if (from == null) {
            return 0.0;
        }

        if (!step.contains(from.getNode())) {
            return 0.0;
        }

        final Rect box = getContext().getGraph().getBounds(step.getEdge().source());

        PathNode ex = visit.getInterval();

        double xxMin;
        double xxMax;
        if (ex.isHorizontal()) {
            xxMin = box.getY() + margin;
            xxMax = box.getY() + box.getHeight() - margin;
            if (dropWrongDebug) {
                xxMin = box.getX() + margin;
                xxMax = box.getX() + box.getWidth() - margin;
            }
        }
        else {
            xxMin = box.getX() + margin;
            xxMax = box.getX() + box.getWidth() - margin;
        }

        // An interval reaching past either shrunk end by more than EPSILON costs the full penalty;
        // with a range of 5 to 35, an interval from 3 to 20 is charged and one from 6 to 30 is
        // not.
        boolean leftCorner = ex.getMin() + EPSILON < xxMin;
        if (leftCorner || ex.getMax() - EPSILON > xxMax) {
            return this.cost;
        }
        else {
            return 0.0;
        }
    }

    /**
     * Seeds start states: for each node of the step and each neighbor outside it, the interval
     * between them is clipped to the source box shrunk by margin along the interval's axis. A
     * state with the clipped interval, a port toward the neighbor and the step node as predecessor
     * is added to out; neighbors are dropped when the box is not larger than twice the margin on
     * that axis or clipping leaves an empty range.
     */
    protected void collectCandidates(List out) {
        boolean debug = RouteOptions.debug;
        if (!active) {
            return;
        }

        DecodeContext ctx = getContext().getGraph();
        RoutingStep step = getStep();
        Rect agentBox = ctx.getBounds(step.getEdge().source());

        int agentIndex = 0;
        int count = step.size();

        while (agentIndex < count) {
            NodeData node = step.get(agentIndex);
            RouteState from = new RouteState(node);
            Iterator iter = getContext().getCellSpace().getAdjacency().getNeighbors(node).iterator();

            while (iter.hasNext()) {
                NodeData neighbor = (NodeData) iter.next();

                boolean skip = step.contains(neighbor);
                if (debug) {
                    break;
                }

                if (skip) {
                    continue;
                }

                // clip verbotener Intervalle
                PathNode o = Geometry.intervalBetween(node, neighbor);
                // Horizontal intervals are clipped in y and then skip to the next neighbor;
                // vertical ones are clipped in x below.
                if (o.isHorizontal()) {
                    if (!(agentBox.getHeight() > 2.0 * margin)) {
                        continue;
                    }

                    double xxMin = Math.max(o.getMin(), agentBox.getY() + margin);
                    double xxMax = Math.min(o.getMax(), agentBox.getY() + agentBox.getHeight() - margin);
                    // E.g. an interval from 0 to 50 against a box y-range of 10 to 60 with margin
                    // 5 clips to 15 to 50.
                    if (!(xxMin < xxMax)) {
                        continue;
                    }
                    PathNode clipped = new PathNode(xxMin, xxMax, o.getCoordinate(), true);

                    Port nodePort = Geometry.portFor(from, neighbor);
                    RouteState to = new RouteState(neighbor);
                    to.setPrevious(from);
                    to.setInterval(clipped);
                    to.setPort(nodePort);
                    out.add(to);
                    if (!debug) {
                        continue;
                    }
                }

                if (!(agentBox.getWidth() > 2.0 * margin)) {
                    continue;
                }

                double xxMin = Math.max(o.getMin(), agentBox.getX() + margin);
                double xxMax = Math.min(o.getMax(), agentBox.getX() + agentBox.getWidth() - margin);
                if (!(xxMin < xxMax)) {
                    continue;
                }
                PathNode clipped = new PathNode(xxMin, xxMax, o.getCoordinate(), false);

                Port nodePort = Geometry.portFor(from, neighbor);
                RouteState to = new RouteState(neighbor);
                to.setPrevious(from);
                to.setInterval(clipped);
                to.setPort(nodePort);
                out.add(to);
                if (debug) {
                    break;
                }
            }

            agentIndex++;
            if (debug) {
                return;
            }
        }
    }

    /**
     * Skips the stage with a zero recorded cost when inactive, or unless the move goes from a node
     * not inside the target bounds into one inside them.
     */
    void applyCost(RouteState visit, NodeData node, PathNode[] intervals, RouteEdge[] routeEdges, double[] costs, double[] distances) {
        boolean dropWrongDebug = RouteOptions.debug;
        if (!active) {
            recordSkippedCost("min node corner dist penalty", 0.0, false);
            if (!dropWrongDebug) {
                return;
            }
        }

        if (!(!overlapsNode(nodeBox, visit.getNode()) && overlapsNode(nodeBox, node))) {
            recordSkippedCost("min node corner dist penalty", 0.0, false);
            if (!dropWrongDebug) {
                return;
            }
        }
        super.applyCost(visit, node, intervals, routeEdges, costs, distances);
    }

    /**
     * Charges cost when the interval passes beyond the shrunk target range, unless a cell of the
     * edge's box index between the two nodes along the interval is covered. Because penalty is an
     * int, the compound assignment drops any fractional part of cost, so 2.7 adds 2.
     */
    protected double computePenalty(RouteState visit, NodeData node, PathNode ex, RouteEdge routeEdge, double value) {
        int penalty = 0;

        BoxIndex boxIndex = getContext().getBoxIndex(getStep().getEdge());

        boolean inBox = false;
        // One covered cell is enough to suppress the penalty, so the scan stops there.
        Iterator cellIter = boxIndex.getCells(visit.getNode(), node, ex, false).iterator();
        while (cellIter.hasNext()) {
            Cell o = (Cell) cellIter.next();
            if (o.isCovered()) {
                inBox = true;
                break;
            }
        }

        double xxMin = ex.isHorizontal() ? minY : minX;
        double xxMax = ex.isHorizontal() ? maxY : maxX;

        boolean leftCorner = ex.getMin() + EPSILON < xxMin;
        if (!inBox && (leftCorner || ex.getMax() - EPSILON > xxMax)) {
            penalty += cost;
        }

        recordCost("min node corner dist penalty", penalty, false);
        return (double) penalty;
    }

    /**
     * Adds to out the part of x inside the shrunk target range, for moves from a node not inside
     * the target bounds into one inside them. Nothing is added when the box is not larger than
     * twice the margin across the interval's axis or when the clipped range is empty.
     */
    public void addInterval(RouteState visit, NodeData node, PathNode x, List out, RoutingStep step) {
        if (margin <= 0.0) {
            return;
        }

        boolean hor = x.isHorizontal();
        if (!(((hor ? nodeBox.getHeight() : nodeBox.getWidth()) > 2.0 * margin) && !overlapsNode(nodeBox, visit.getNode()) && overlapsNode(nodeBox, node))) {
            return;
        }

        double xxMin = Math.max(x.getMin(), hor ? minY : minX);
        double xxMax = Math.min(x.getMax(), hor ? maxY : maxX);
        if (xxMin < xxMax) {
            out.add(new PathNode(xxMin, xxMax, x.getCoordinate(), hor));
        }
    }

    /**
     * True when the node data lies fully inside rect, with EPSILON slack on all four sides; a node
     * that merely touches rect from outside does not count.
     */
    private static boolean overlapsNode(Rect rect, NodeData data) {
        return rect.getX() - EPSILON < data.getMinX() &&
                rect.getY() - EPSILON < data.getMinY() &&
                data.getMaxX() < rect.getX() + rect.getWidth() + EPSILON &&
                data.getMaxY() < rect.getY() + rect.getHeight() + EPSILON;
    }
}
