/*
 * Charges a flat cost when a routing move crosses a non-group node. prepareRun reads the weight
 * and, when it is positive, the inner region bounds. computeCost checks a finished state against
 * its parent, and applyPenalty checks a candidate move from the state to a neighbor. Both end in
 * crossesNodes, which compares the non-group nodes on the two path lists and softens the rule for
 * moves from bends near the region or blocked cells.
 */
package c.f.n.router;

import app.geom.Rect;
import app.graph.Node2;
import app.route.CellRef;
import app.route.grouping.DecodeContext;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class NodeCrossingPenalty extends PenaltyBase {

    /**
     * Padding that makes a node box merely touching the region count as overlapping.
     */
    private static final double EPSILON = 1.0e-6;

    //the cost for crossing nodes or groups
    private double penaltyWeight;
    //the bounding box for groups
    private Rect expandedBox;
    //tells which nodes are group nodes
    private DecodeContext nodeIndex;
    //whether penalty should be applied
    private boolean enabled;

    protected void release() {
        super.release();
        expandedBox = null;
        nodeIndex = null;
    }

    protected void initialize(RouterContext context) {
        super.initialize(context);
        nodeIndex = context.getDecodeContext();
    }

    protected void prepareRun(RoutingStep step) {
        super.prepareRun(step);
        penaltyWeight = step.getInfo().getPenalties().getNodeCrossingPenalty();
        enabled = penaltyWeight > 0;
        if (enabled) {
            // Only set while enabled; isInside reads it only on paths that have already checked
            // enabled.
            expandedBox = step.getInnerRegion().getBounds();
        }
    }

    protected double computeCost(RouteState s) {
        if (!enabled) {
            return 0;
        }
        double result = 0;
        if (s.getParent() != null) {
            NodeData neighbor = s.getNode();
            NodeData source = s.getParent().getNode();
            //compute node/ group crossing first
            List sourcePath = getPathNodes(source);
            List neighborPath = getPathNodes(neighbor);
            // Passes the parent, so its bend flag decides, with the paths ordered from parent to
            // state.
            if (crossesNodes(s.getParent(), sourcePath, neighborPath)) {
                result += penaltyWeight;
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see PenaltyBase#applyPenalty(RouteState, NodeData, PathNode[],
     * RouteEdge[], double[], double[])
     */
    void applyPenalty(final RouteState state, final NodeData neighbor,
            final PathNode[] ports, final RouteEdge[] edge, final double[] costs,
            final double[] costsMin) {
        if (enabled) {
            //check if we crossed a node
            double punish = 0;
            if (crossesNode(state, neighbor)) {
                punish = penaltyWeight;
            }
            if (punish > 0) {
                // Replaces every candidate cost with the weight when a crossing is found, rather
                // than adding it.
                Arrays.fill(costs, punish);
            }
            recordPenalty("punish node crossing", punish, false);
        } else {
            recordPenalty("punish node crossing", 0, false);
        }
    }

    private boolean crossesNode(RouteState state, NodeData neighbor) {
        //compute node/ group crossing first
        NodeData source = state.getNode();
        List sourcePath = getPathNodes(source);
        List neighborPath = getPathNodes(neighbor);
        return crossesNodes(state, sourcePath, neighborPath);
    }

    /**
     * A crossed node counts unless the move starts at a bend and that node lies in the inner
     * region or blocked cells. A node being left is charged only after a bend near those areas,
     * and then only if allOutside holds.
     */
    private boolean crossesNodes(RouteState state, List sourcePath,
            List neighborPath) {
        // Finds a non-group node on the neighbor's path that the move enters.
        Node2 crossed = findCrossedNode(sourcePath, neighborPath);
        if (crossed != null
                && (!state.isFromBend() || !(isInside(crossed) || isOutside(crossed)))) {
            return true;
        }
        // Finds the first non-group node on the source path that the neighbor path lacks, meaning
        // a node the move leaves.
        Node2 free = findFreeNode(sourcePath, neighborPath);
        if (free != null) {
            if (state.isFromBend() && (isInside(free) || isOutside(free))) {
                if (allOutside(state)) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Walks the state and its parents, ANDing isInSource into isInAll and isInTarget into
     * isInNone, and stops early once both are false.
     */
    private boolean allOutside(RouteState state) {
        boolean debug = RouterFlags.DEBUG;
        boolean isInAll = true;
        boolean isInNone = true;
        RouteState st = state;
        boolean result;
        while (true) {
            check: {
                if (!isInAll) {
                    result = isInNone;
                    if (debug) {
                        break;
                    }
                    if (!result) {
                        break check;
                    }
                }
                if (st != null) {
                    isInAll &= step().isInSource(st.getNode());
                    isInNone &= step().isInTarget(st.getNode());
                    st = st.getParent();
                    if (!debug) {
                        continue;
                    }
                }
            }
            result = isInAll;
            break;
        }
        // True only when some state on the chain is not in the source and some state is not in the
        // target; for example A in the source only, then B in the target only, gives true.
        return !result && !isInNone;

    }

    private boolean isInside(Node2 free) {
        return overlaps(expandedBox, free);
    }

    /**
     * Checks whether the node's bounds overlap any blocked cell of the current edge's blocker; an
     * empty cell list gives false.
     */
    private boolean isOutside(Node2 free) {
        boolean debug = RouterFlags.DEBUG;
        EdgeBlocker nb = context()
                .getBlocker(step().getCurrentEdge());
        List list = nb.getCells(false);
        if (!list.isEmpty()) {
            Rect nodeBox = context().getGraph().getBounds(free);
            for (Iterator iter = list.iterator(); iter.hasNext();) {
                CellRef nr = (CellRef) iter.next();
                boolean hit = nodeBox.overlaps(nb.getCellBounds(nr, false));
                while (hit) {
                    if (!debug) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean overlaps(Rect area, Node2 n) {
        Rect nodeBox = context().getGraph().getBounds(n);
        // Widens the box by EPSILON on each side before the intersection test.
        nodeBox = new Rect(nodeBox.getX() - EPSILON, nodeBox.getY() - EPSILON,
                nodeBox.getWidth() + 2.0 * EPSILON, nodeBox.getHeight() + 2.0 * EPSILON);
        return nodeBox.intersects(area);
    }

    /**
     * With RouterFlags.DEBUG off, returns the first non-group node of target that is not in
     * source. A node in both is returned only when source also holds the current edge's source
     * node; otherwise the search goes on to the next node.
     */
    private Node2 findCrossedNode(List source, List target) {
        boolean debug = RouterFlags.DEBUG;
        for (Iterator iter = target.iterator(); iter.hasNext();) {
            Node2 n = (Node2) iter.next();
            while (true) {
                //skip group nodes
                if (nodeIndex.isGroupNode(n)) {
                    break;
                }
                if (!source.contains(n)) {
                    return n;
                }
                if (!source.contains(step().getCurrentEdge().source())) {
                    break;
                }
                if (!debug) {
                    return n;
                }
            }
        }
        return null;
    }

    private Node2 findFreeNode(List source, List target) {
        boolean debug = RouterFlags.DEBUG;
        for (Iterator iter = source.iterator(); iter.hasNext();) {
            Node2 n = (Node2) iter.next();
            // Group nodes are excluded here as well, so only ordinary nodes count as being left.
            boolean fn = !nodeIndex.isGroupNode(n);
            while (fn && !target.contains(n)) {
                fn = true;
                if (!debug) {
                    return n;
                }
            }
        }
        return null;
    }

    /**
     * Reads the path-node list stored on the node data, unchecked; the callers cast its elements
     * to Node2.
     */
    private List getPathNodes(NodeData data) {
        //return data sequence
        return (List) data
                .getData(DataKeys.PATH_NODES);
    }
}
