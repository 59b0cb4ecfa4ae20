package c.f.n.router;

import app.graph.EdgeCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Penalty stage that charges a fixed cost of minDistance to each port candidate lacking free space
 * around it. It uses the path lists recorded along the route by buildPaths, and blocked crossings
 * found by the edge blocker.
 */
class MinEdgeDistancePenalty extends PenaltyBase {

    //the penalty for edges closer than the minimum distance
    private double minDistance;

    //whether the paths stored along the route are used
    private boolean enabled = true;

    //a buffer for the cost of the source's own candidate
    private double[] labelCostBuf;

    //a buffer for the distance costs at the source node
    private double[] baseCosts;
    //a buffer for the distance costs at the neighbor node
    private double[] costs;

    //a buffer for the blocked sides
    private boolean[] blocked;

    //a buffer for port candidate min distance penalty
    private double[] penalties;

    //a temporary list for collecting paths
    private ArrayList hits;

    //a temporary list for remembering the indices of port candidates
    private int[] indices;

    //accumulation arrays for shared label and edge costs
    private double[] accum;
    private double[] accumTemp;

    //whether penalty needs to be considered at port candidates
    private boolean active;

    //Array for port candidate representation
    private PathNode[] routes;

    //A temporary list for collecting paths
    private ArrayList pathList;

    //our current position in penalty calculation at each port candidate
    private int callIndex;

    //an array cache for paths
    private ArrayList pathCache;

    /**
     * Returns whether the paths stored along the route are used.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets whether the paths stored along the route are used.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Buffers start at 15 entries. applyPenalty grows them when a call brings more port candidates
     * than that.
     */
    protected void initialize(RouterContext context) {
        super.initialize(context);
        labelCostBuf = new double[1];
        baseCosts = new double[15];
        costs = new double[15];
        blocked = new boolean[15];
        penalties = new double[15];
        routes = new PathNode[1];
        pathList = new ArrayList(15);
        hits = new ArrayList(15);
        indices = new int[15];
        accum = new double[15];
        accumTemp = new double[15];
        pathCache = new ArrayList(15);
    }

    protected void prepareRun(RoutingStep step) {
        super.prepareRun(step);
        RoutingInfo ri = step.getInfo();
        minDistance = ri.getPenalties().getMinEdgeDistancePenalty();
        boolean labelingEnabled = context().getConfig().getLabeling() != null;
        // The stage stays idle unless the penalty is positive. Either a positive minimum edge
        // distance or a configured labeling must also be present.
        active = minDistance > 0 && (ri.getMinEdgeDistance() > 0 || labelingEnabled);
    }

    protected void release() {
        super.release();
        penalties = null;
        labelCostBuf = null;
        baseCosts = null;
        costs = null;
        blocked = null;
        routes = null;
        pathList = null;
        hits = null;
        indices = null;
        accum = null;
        accumTemp = null;
        pathCache = null;
    }

    /* (non-Javadoc)
     * @see PenaltyBase#applyPenalty(RouteState, NodeData, PathNode[],
     * RouteEdge[], double[], double[])
     */
    void applyPenalty(final RouteState state, final NodeData neighbor,
            final PathNode[] paths, final RouteEdge[] edge, final double[] costs,
            final double[] costsMin) {
        if (active && state.getOrigin() != null) {
            //make sure arrays are okay
            if (baseCosts.length < paths.length) {
                // Growth is at least 10 entries beyond the current size, so repeated small
                // increases do not reallocate on every call. Example: 15 buffers with 17 paths
                // become 25.
                int newLength = Math.max(baseCosts.length + 10, paths.length);
                baseCosts = new double[newLength];
                this.costs = new double[newLength];
                blocked = new boolean[newLength];
                penalties = new double[newLength];
                hits = new ArrayList(newLength);
                indices = new int[newLength];
                accum = new double[newLength];
                accumTemp = new double[newLength];
                if (RouterFlags.DEBUG) {
                    Arrays.fill(blocked, false);
                }
            } else {
                // The blocked flags are reused between calls and must be reset. Freshly allocated
                // arrays are already all false.
                Arrays.fill(blocked, false);
            }
            List pad = null;
            List nextPad = null;
            if (enabled && state.anchor != null) {
                // These are the path lists the anchor recorded for the source and for the
                // neighbor. They stay null when path tracking is disabled or no anchor exists.
                pad = (List) state.anchor.pathMap.get(state.getNode());
                nextPad = (List) state.anchor.pathMap.get(neighbor);
            }
            NodeData source = state.getNode();
            byte type = edge[0].getType();
            // Blocking and per-candidate penalties are computed only for edge types 0 and 1. For
            // other types the penalties buffer keeps its values from the previous call.
            if (type == 0 || type == 1) {
                //mark the candidates whose way is blocked
                markBlocked(state, neighbor, paths, edge, blocked);
                //compute the penalty cost for the path for each port candidate
                //this returns an array that is parallel to the blocked list
                //so each index corresponds to a potential port candidate
                computeCosts(state, paths, edge, blocked, penalties);

            }
            // Type 2 edges use no label cost, so labelCostBuf keeps its old value for them.
            if (type != 2) {
                routes[0] = pickNode(source, paths[0].isUpper());
                //compute the distance cost of the source's own candidate
                computeEdgeDistances(source, routes, pad, null, labelCostBuf);
            }
            //compute the target and source collision buffers, respectively
            if (type == 3) {
                // For type 3 the state's own path node is added to a copy of the source list. The
                // copy keeps the anchor's stored list untouched.
                pathList.clear();
                if (pad != null) {
                    pathList.addAll(pad);
                }
                pathList.add(state.getPathNode());
                pad = pathList;
            }
            computeEdgeDistances(source, paths, pad, blocked, baseCosts);
            computeEdgeDistances(neighbor, paths, nextPad, blocked, this.costs);
            //reset the candidate index used by penaltyFor()
            callIndex = 0;
            super.applyPenalty(state, neighbor, paths, edge, costs, costsMin);
        } else {
            recordPenalty("min edge dist penalty", 0.0, false);
        }
    }

    /**
     * Sets candidateBlocked[i] when the segment from the state's node to the neighbor through
     * paths[i] crosses a blocked cell. Source-side cells are checked only for type 0 candidates
     * and only when the source is not blocked. Other-side cells are checked for every candidate
     * and OR-ed in.
     */
    private void markBlocked(RouteState state, final NodeData neighbor,
            final PathNode[] paths, RouteEdge[] edge, boolean[] candidateBlocked) {
        boolean debug = RouterFlags.DEBUG;
        EdgeBlocker blocker = context()
                .getBlocker(step().getCurrentEdge());
        int value;
        check: {
            //check blocking for each possible directly connected port
            if (!state.isSourceBlocked() && blocker.getCells(true).size() > 0) {
                int i = 0;
                do {
                    if (i >= paths.length) {
                        break;
                    }
                    value = edge[i].getType();
                    if (debug) {
                        break check;
                    }
                    if (value == 0) {
                        List blockedList = blocker.findCrossings(blocker.createSegment(state.getNode(),
                                neighbor, paths[i], true));
                        candidateBlocked[i] = blockedList.size() > 0;
                    }
                    i++;
                } while (!debug);
            }
            value = blocker.getCells(false).size();
        }
        //check blocking for all other possible ports
        if (value > 0) {
            int i = 0;
            do {
                if (i >= paths.length) {
                    return;
                }
                List crossings = blocker.findCrossings(blocker.createSegment(state.getNode(),
                        neighbor, paths[i], false));
                candidateBlocked[i] |= (crossings.size() > 0);
                i++;
            } while (!debug);
        }
    }

    /**
     * Fills costs[i] only for type 0 candidates that are not blocked and are closer than the
     * state's own path node. Every other entry stays 0.
     */
    private void computeCosts(final RouteState state,
            final PathNode[] paths, final RouteEdge[] edge,
            final boolean[] blocked, final double[] costs) {
        boolean debug = RouterFlags.DEBUG;
        //collect all sides where a penalty applies and keep their index
        hits.clear();
        Arrays.fill(costs, 0);
        double bs = state.getPathNode().getDistance();
        int i = 0;
        int flag;
        while (true) {
            if (i < paths.length) {
                flag = edge[i].getType();
                if (debug) {
                    break;
                }
                if (flag == 0 && bs > paths[i].getDistance() && !blocked[i]) {
                    // indices maps each hit position back to its candidate index, so the results
                    // can be scattered back in paths order.
                    indices[hits.size()] = i;
                    hits.add(paths[i]);
                }
                i++;
                continue;
            }
            flag = hits.isEmpty() ? 1 : 0;
            break;
        }
        //no intersections, no further search is necessary
        if (flag != 0) {
            return;
        }
        int size = hits.size();
        //+1 because we also include the state's own path node
        int len = size + 1;
        //reset arrays for accumulation
        Arrays.fill(accum, 0);

        //copy collected side paths into a real array
        PathNode[] allHits = cachedPathArray(len);
        i = 0;
        while (true) {
            if (i < size) {
                allHits[i] = (PathNode) hits.get(i);
                i++;
                if (debug) {
                    break;
                }
                continue;
            }
            //we also add the state's own path node
            allHits[size] = state.getPathNode();
            break;
        }
        //accumulate all parents' edges and labels
        RouteState st = state;
        RouteEdge e = st.getEdge();
        walk:
        while (true) {
            if (e != null) {
                Arrays.fill(accumTemp, 0);
                computeEdgeDistances(e.getNode(), allHits, st.ownPaths, null, accumTemp);
                //remove the cost for the state's own path node from all entries
                double common = accumTemp[size];
                if (debug) {
                    break;
                }
                int idx = 0;
                while (true) {
                    if (idx < len) {
                        accum[idx] -= common;
                        accum[idx] += accumTemp[idx];
                        idx++;
                        if (debug) {
                            break;
                        }
                        continue;
                    }
                    if (e.getType() != 0) {
                        break walk;
                    }
                    st = st.getParent();
                    e = st.getEdge();
                    break;
                }
                if (!debug) {
                    continue;
                }
            }
            break;
        }
        i = 0;
        do {
            if (i >= size) {
                return;
            }
            costs[indices[i]] = accum[i];
            i++;
        } while (!debug);
    }

    /**
     * Early exit when this candidate's neighbor distance cost alone already exceeds bestCost. The
     * other parts are then not added.
     */
    protected double penaltyFor(RouteState state, NodeData node,
            PathNode port, RouteEdge e, double bestCost) {
        boolean debug = RouterFlags.DEBUG;
        int dist = callIndex++;
        double cost = costs[dist];
        //apply the minimum edge distance penalty
        if (cost > bestCost) {
            //early out
            recordCost("min edge dist penalty", cost, false);
            return cost;
        }
        switch (e.getType()) {
            case 0:
                cost += penalties[dist];
                recordCost("min edge dist penalty", cost, false);
                return cost;
            case 1:
            case 3:
                // Types 1 and 3 add the source-side cost and the cost of the source's own
                // candidate. Type 2 adds only the source-side cost. Type 0 adds the crossing
                // penalty computed for that candidate.
                cost = cost + baseCosts[dist] + labelCostBuf[0];
                if (debug) {
                    break;
                }
                recordCost("min edge dist penalty", cost, false);
                return cost;
            case 2:
                break;
            default:
                recordCost("min edge dist penalty", cost, false);
                return cost;
        }
        cost += baseCosts[dist];
        if (!debug) {
            recordCost("min edge dist penalty", cost, false);
            return cost;
        }
        cost += penalties[dist];
        recordCost("min edge dist penalty", cost, false);
        return cost;
    }

    /**
     * Writes 0 or minDistance into the output for each route, indexed like routes. Stored label
     * paths take precedence over the blocked flags when they are non-empty.
     */
    protected void computeEdgeDistances(NodeData n, PathNode[] routes,
            List labelPathNodes, boolean[] candidatesBlocked, double[] baseCosts) {
        boolean debug = RouterFlags.DEBUG;
        SpaceChecker checker = n.getSpaceChecker();
        //tells for each candidate whether it has enough free space
        boolean[] fits;
        if (labelPathNodes == null || labelPathNodes.isEmpty()) {
            fits = checker.checkWithBlocked(routes, candidatesBlocked);
        } else {
            fits = checker.checkWithPaths(routes, labelPathNodes);
        }
        int i = 0;
        while (i < routes.length) {
            baseCosts[i] = fits[i] ? 0 : minDistance;
            i++;
            if (debug) {
                break;
            }
        }
    }

    protected double buildPaths(RouteState state) {
        boolean debug = RouterFlags.DEBUG;
        //don't penalize anything
        if (!active || !enabled) {
            return 0;
        }
        //re-compute incoming paths
        if (state.getEdge() != null) {
            byte edgeType = state.getEdge().getType();
            // Type 0 and 1 edges inherit the parent's anchor and only store their own paths. Other
            // edge types start a new anchor.
            if (edgeType == 0 || edgeType == 1) {
                state.anchor = state.getParent().anchor;
                state.ownPaths = pathArray(state.getEdge(), state.anchor);
                if (!debug) {
                    return 0;
                }
            }
            RouteState commonAnchor = state.getParent().anchor;
            setup: {
                if (commonAnchor != null) {
                    // The new map starts as a copy of the common anchor's map. Entries for the
                    // states between it and this state are then added on top.
                    state.pathMap = new HashMap(commonAnchor.pathMap);
                    if (!debug) {
                        break setup;
                    }
                }
                state.pathMap = new HashMap();
            }
            state.anchor = state;
            RouteState st = state.getParent();
            // Walking stops at the common anchor or at the root, the state without an edge.
            while (st != commonAnchor) {
                RouteEdge e = st.getEdge();
                if (debug) {
                    return 0;
                }
                if (e == null) {
                    break;
                }
                state.pathMap.put(st.getEdge().getNode(), st.ownPaths);
                st = st.getParent();
                if (debug) {
                    break;
                }
            }
            state.ownPaths = pathArray(state.getEdge(), commonAnchor);
            state.pathMap.put(state.getEdge().getNode(), state.ownPaths);
        }
        return 0;
    }

    /**
     * Collects the paths the parent stored for the edge's node followed by
     * the path nodes of the edge itself.
     */
    private ArrayList pathArray(RouteEdge e, RouteState parent) {
        boolean debug = RouterFlags.DEBUG;
        byte edgeType = e.getType();
        ArrayList parentPaths = null;
        if (parent != null) {
            parentPaths = (ArrayList) parent.pathMap.get(e.getNode());
        }
        int parentSize = parentPaths != null ? parentPaths.size() : 0;
        // The capacity counts the parent's paths plus the nodes added below. Type 0 adds only the
        // start, type 2 adds start and end, and other types add start, end and the node's picked
        // path node.
        int selfSize = edgeType == 0 ? 1 : 3;
        ArrayList pth = new ArrayList(parentSize + selfSize);
        copy: {
            if (parentPaths != null) {
                int i = 0;
                do {
                    if (i >= parentPaths.size()) {
                        break;
                    }
                    pth.add(parentPaths.get(i));
                    i++;
                    if (debug) {
                        break copy;
                    }
                } while (!debug);
            }
            pth.add(e.getStart());
        }
        if (edgeType != 0) {
            pth.add(e.getEnd());
            if (edgeType != 2) {
                pth.add(pickNode(e.getNode(), e.getStart().isUpper()));
            }
        }
        return pth;
    }

    /**
     * Drops path bookkeeping from all sweep states of this step so the maps are not kept past the
     * step.
     */
    protected void clearPaths(RoutingStep step) {
        boolean debug = RouterFlags.DEBUG;
        EdgeCursor ec = step.getEdges();
        while (ec.hasCurrent()) {
            EdgeSweep sw = step.getSweeps().getSweep(ec.edge());
            clear: {
                if (sw != null) {
                    ArrayList states = sw.getStates();
                    int i = 0;
                    do {
                        if (i >= states.size()) {
                            break;
                        }
                        RouteState sta = (RouteState) states.get(i);
                        sta.pathMap = null;
                        sta.ownPaths = null;
                        sta.anchor = null;
                        i++;
                        if (debug) {
                            break clear;
                        }
                    } while (!debug);
                }
                ec.advance();
            }
            if (debug) {
                break;
            }
        }
    }

    /**
     * Picks the start or end path node of the given node.
     */
    private PathNode pickNode(NodeData n, boolean top) {
        return n.getPathNode(top ? NodeData.Side.START : NodeData.Side.END);
    }

    /**
     * One array is cached per requested length, and the list is padded with nulls up to that
     * index. Callers must fill all len entries because the contents persist between calls.
     */
    private PathNode[] cachedPathArray(int len) {
        boolean debug = RouterFlags.DEBUG;
        int size = pathCache.size();
        Object entry;
        while (true) {
            if (size <= len) {
                entry = pathCache;
                if (debug) {
                    break;
                }
                pathCache.add(null);
                size++;
                continue;
            }
            entry = pathCache.get(len);
            break;
        }
        PathNode[] result = (PathNode[]) entry;
        if (result == null) {
            result = new PathNode[len];
            pathCache.set(len, result);
        }
        return result;
    }
}
