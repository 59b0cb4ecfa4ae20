/*
 * Charges a flat cost when a routing step enters or leaves a group node near the ends of the edge
 * being routed. Each step calls initialize once with the context, which holds the group-node test;
 * prepareRun then reads the edge ends, the two region bounds and the penalty. computeCost prices a
 * finished state from its own and its parent's bound nodes, and applyPenalty prices a candidate
 * move by comparing both nodes' bound and path lists. release drops every object reference, so
 * initialize and prepareRun must run again before further use.
 */
package c.f.n.router;

import app.geom.Rect;
import app.graph.Node2;
import app.route.NodeInsets;
import app.route.grouping.DecodeContext;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class GroupEdgePenalty extends PenaltyBase {

    //end nodes of the current edge
    private Node2 groupNodeA;
    private Node2 groupNodeB;
    //outer and inner regions
    private Rect groupOuter;
    private Rect groupInner;
    //the cost for crossing group bounds
    private double penaltyValue;
    //tells which nodes are group nodes
    private DecodeContext nodeIndex;
    //whether this stage is active
    private boolean enabled;

    /**
     * Clears the references set by initialize and prepareRun; penaltyValue and enabled keep their
     * last values until the next prepareRun.
     */
    protected void release() {
        super.release();
        groupNodeA = null;
        groupNodeB = null;
        groupOuter = null;
        groupInner = null;
        nodeIndex = null;
    }

    protected void initialize(RouterContext context) {
        super.initialize(context);
        nodeIndex = context.getDecodeContext();
    }

    /**
     * Must run before computeCost or applyPenalty for each edge, because both read the edge ends,
     * the region bounds and the enabled flag set here.
     */
    protected void prepareRun(RoutingStep step) {
        super.prepareRun(step);
        groupNodeA = step.getCurrentEdge().source();
        groupNodeB = step.getCurrentEdge().target();
        groupOuter = step.getOuterRegion().getBounds();
        groupInner = step.getInnerRegion().getBounds();
        penaltyValue = step.getInfo().getPenalties().getGroupNodeDistancePenalty();
        // Zero or a negative penalty switches the stage off, so both cost methods then return or
        // record 0.
        enabled = penaltyValue > 0;
    }

    protected double computeCost(RouteState state) {
        if (!enabled) {
            return 0;
        }
        double result = 0;
        // A state without a parent made no move yet, so it costs 0.
        if (state.getParent() != null) {
            //check if either node lies in a group
            NodeData neighbor = state.getNode();
            NodeData sourceNode = state.getParent().getNode();
            // Either test alone is enough: a cost of 50 is added once even when both nodes have a
            // bound group node other than groupNodeA.
            boolean srcInFinalGroup = isInGroup(neighbor);
            boolean tgtInFinalGroup = isInGroup(sourceNode);
            if (srcInFinalGroup || tgtInFinalGroup) {
                result += penaltyValue;
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see PenaltyBase#applyPenalty(RouteState, NodeData, PathNode[],
     * RouteEdge[], double[], double[])
     */
    void applyPenalty(final RouteState state, NodeData neighbor,
            final PathNode[] ports, final RouteEdge[] edge, final double[] costs,
            final double[] costsMin) {
        if (enabled) {
            //check if we crossed a group bound
            double punish = 0;
            if (crossesGroup(state, neighbor)) {
                punish = penaltyValue;
            }
            if (punish > 0) {
                // Overwrites every candidate entry with the same value instead of adding to it,
                // and only when there is a penalty.
                Arrays.fill(costs, punish);
            }
            // Records the applied value, 0 when there was no crossing, so the trace has one entry
            // per call.
            recordPenalty("punish minimal group node to edge distance", punish, false);
        } else {
            recordPenalty("punish minimal group node to edge distance", 0, false);
        }
    }

    /**
     * With RouterFlags.DEBUG off, returns true on the first bound node that is a group node and is
     * not the current edge's source; otherwise false.
     */
    private boolean isInGroup(NodeData data) {
        boolean debug = RouterFlags.DEBUG;
        List boundNodes = getBoundNodes(data);
        for (Iterator iter = boundNodes.iterator(); iter.hasNext();) {
            Node2 node = (Node2) iter.next();
            boolean fn = nodeIndex.isGroupNode(node);
            while (fn && node != groupNodeA) {
                fn = true;
                if (!debug) {
                    return fn;
                }
            }
        }
        return false;
    }

    /**
     * Looks for a group node that is entered (bound to the neighbor but not the source) or left
     * (bound to the source but not the neighbor), then decides from its distance to the regions.
     */
    private boolean crossesGroup(RouteState state, NodeData neighbor) {
        NodeData source = state.getNode();

        //grab existing paths to compute crossings to
        List path1 = getPathNodes(source);
        List path2 = getBoundNodes(source);
        List path3 = getBoundNodes(neighbor);
        // Takes the neighbor's bound nodes and returns the first group node that is neither bound
        // to the source nor on the source's path.
        Node2 free = findFreeNode(path2, path3, path1);
        // An entered group whose padded box stays clear of the inner region is always charged.
        if (free != null && !intersectsOuter(free)) {
            return true;
        }
        //else check the neighbor's path
        free = findNeighbor(path2, path3, getPathNodes(neighbor));
        if (free != null) {
            boolean finalCross = intersectsInner(free);
            boolean innerIssues = intersectsOuter(free);
            //if we're not coming from a bend
            boolean notFromBend = !state.isFromBend();
            // A group left near the inner region is charged unless the move is not from a bend and
            // the group is the edge's source, or it also touches the outer region and is the
            // edge's target.
            if (innerIssues
                    && !(notFromBend && innerIssues && free == groupNodeA)
                    && !(notFromBend && finalCross && free == groupNodeB)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Despite the names, this method tests against the inner region and the next one against the
     * outer region.
     */
    private boolean intersectsOuter(Node2 sib) {
        return overlaps(groupInner, sib);
    }

    private boolean intersectsInner(Node2 sib) {
        return overlaps(groupOuter, sib);
    }

    private boolean overlaps(Rect area, Node2 sib) {
        double distance = context().getConfig().getMinGroupNodeDistance();
        Rect nodeBox = context().getGraph().getBounds(sib);
        NodeInsets ni = NodeInsets.of(context()
                .getGraph(), sib);
        // Grows the box on each side by the minimum distance plus that side's inset: x=10, w=20,
        // distance 5, left 2, right 3 give x=3, w=35.
        nodeBox = new Rect(nodeBox.getX() - distance - ni.left, nodeBox.getY() - distance
                - ni.top, nodeBox.getWidth() + 2 * distance + ni.left + ni.right, nodeBox.getHeight() + 2
                * distance + ni.top + ni.bottom);
        return nodeBox.intersects(area);
    }

    /**
     * With RouterFlags.DEBUG off, returns the first group node of the second list found in neither
     * other list, or null.
     */
    private Node2 findFreeNode(List path1, List path2,
            List path3) {
        boolean debug = RouterFlags.DEBUG;
        for (Iterator iter = path2.iterator(); iter.hasNext();) {
            Node2 n = (Node2) iter.next();
            boolean fn = nodeIndex.isGroupNode(n);
            while (fn && !path1.contains(n) && !path3.contains(n)) {
                fn = true;
                if (!debug) {
                    return n;
                }
            }
        }
        return null;
    }

    /**
     * Same test as findFreeNode, but it walks the first list and excludes the second and third.
     */
    private Node2 findNeighbor(List path1, List path2,
            List path3) {
        boolean debug = RouterFlags.DEBUG;
        for (Iterator iter = path1.iterator(); iter.hasNext();) {
            Node2 n = (Node2) iter.next();
            boolean fn = nodeIndex.isGroupNode(n);
            while (fn && !path2.contains(n) && !path3.contains(n)) {
                fn = true;
                if (!debug) {
                    return n;
                }
            }
        }
        return null;
    }

    /**
     * Reads the list stored on the node data under the bound-node key, unchecked, so its elements
     * are cast to Node2 by the callers.
     */
    private List getBoundNodes(NodeData data) {
        //return data sequence
        return (List) data
                .getData(DataKeys.BOUND_NODES);
    }

    private List getPathNodes(NodeData data) {
        //return data sequence
        return (List) data
                .getData(DataKeys.PATH_NODES);
    }
}
