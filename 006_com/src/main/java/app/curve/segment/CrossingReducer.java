/*
 * Reorders the nodes inside each layer of a layered graph so that fewer edges cross, then writes
 * the new layer lists back into the SegmentView. applySequence drives the whole run: it copies the
 * layers into ChainLists, routes each self-loop listed at its source node through a temporary
 * dummy node, builds per-edge side and weight arrays, and pre-sorts the layers by side preference
 * and by a layering strategy or lane groups. It then runs minimizeCrossings on a DFS order and on
 * up to maxRounds restarts within timeLimit. Each trial places layers outward from a start layer
 * by barycenter or median, may tighten them with adjacent swap passes, and the order with the
 * fewest counted crossings is kept. All methods share instance state set up in applySequence
 * (indexOf, layerOf, positions, the side arrays, linkBuffer and the edge comparators), and a
 * finally block there clears most of it again.
 */
package app.curve.segment;

import app.centrality.Cancellation;
import graph.centrality.DepthFirstSearch;
import app.layout.LayoutGraph;
import app.linked.ChainList;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.NodeCursor;
import graph.transform.NumberUtil;
import graph.transform.SeededRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Orders the nodes within each layer to reduce edge crossings, using
 * barycenter or median sweeps, adjacent swaps and randomized restarts.
 */
public class CrossingReducer implements SequenceApplier {

    /**
     * Upper bound on restart rounds after the first minimization; the loop in applySequence also
     * stops early once the time limit passes or the best count reaches zero.
     */
    private int maxRounds = 50;
    private boolean sweepEnabled = true;
    private boolean compactMode = false;
    private Comparator valueComparator;
    /**
     * Time budget in milliseconds, measured from just before the first DFS order; it is checked
     * only before the restarts and at the top of each round, so a running trial is never cut
     * short.
     */
    private long timeLimit = 10000;
    /**
     * Selects how placeForward and placeBackward derive a node's key: MODE_DEFAULT uses barycenter
     * and MODE_ALTERNATE uses medianPosition.
     */
    private byte mode = MODE_DEFAULT;
    /**
     * Float sort key per node index, read through valueComparator when layers are sorted; written
     * by the placement methods and by the random restarts. Sized by node capacity so that dummy
     * nodes fit.
     */
    private float[] positions;
    /**
     * Work array for medianPosition, two slots longer than the largest in- or out-degree seen
     * while the layers were built, which bounds how many neighbour values one node can store.
     */
    private float[] scratch;
    /**
     * Holds one layer's nodes while it is sorted or rebuilt; sortLayer fills it in list order and
     * rebuildLayer fills it by stored rank, so ranks within a layer must stay between 0 and size
     * minus one.
     */
    private Node3[] nodeBuffer;
    /**
     * Per-node range supplied by the layering strategy: placement maps a key k to k / max *
     * scaleFactor + offsetValue, which keeps each node's key inside its own band. Allocated only
     * when a layering strategy exists.
     */
    private int[] scaleFactor;
    private int[] offsetValue;
    /**
     * One detached cell per edge index, reused by the crossing counter as that edge's entry in
     * whichever open list holds it; a null info means the edge is currently not open.
     */
    private ListCell[] linkBuffer;
    /**
     * Open lists for countCrossingsBetween: B holds edges opened from the first layer of a pair, A
     * edges opened from the second, and C and D hold the dummy arcs of the first and second layer.
     * All four are cleared for every layer pair.
     */
    private ChainList bufA, bufB, bufC, bufD;
    /**
     * Side of each edge as seen from its source (forward) and from its target (backward), one of
     * the SIDE_ constants; set up through EdgeOrder.create and adjusted by orientEdge.
     */
    private byte[] forwardSide, backwardSide;
    /**
     * Weights paired with the side arrays; a positive weight changes how crossings are counted at
     * a shared endpoint and adds weight * 0.01 to placement keys.
     */
    private int[] forwardWeight, backwardWeight;

    /**
     * SIDE_FIXED is kept out of the side tie-breaks. Adding 2 maps the four values onto the
     * indices 0 to 3 of counts.
     */
    static final byte SIDE_LEFT = -1;
    static final byte SIDE_NONE = 0;
    static final byte SIDE_RIGHT = 1;
    static final byte SIDE_FIXED = -2;

    /**
     * Edge-order comparators from EdgeOrder: upperA is applied to in-edges and upperB to out-edges
     * of a layer before it is swapped, while lowerA and lowerB re-sort the in-edges of the next
     * layer and the out-edges of the previous one after a placement.
     */
    private Comparator lowerA, lowerB, upperB, upperA;
    /**
     * The pair totalCrossings applies to every edge list before counting; set to the lower pair.
     */
    private Comparator initialA, initialB;
    private LayoutGraph graph;
    /**
     * Working copy of the layers in their current order; written back to the SegmentView once
     * ordering ends normally.
     */
    private ChainList[] layers;
    /**
     * Layer index per node; a self-loop dummy created for layer i holds -(i + 1), so any negative
     * value marks a dummy.
     */
    private int[] layerOf;
    /**
     * Rank of each node within its layer, which all counting and placement reads; dummies hold -1.
     * Saved and restored with copyOrder and restoreOrder.
     */
    private int[] indexOf;
    /**
     * Lane per node index, -1 for nodes without a lane; null when assignGroups found no usable
     * lanes. Two nodes in different lanes are never swapped.
     */
    int[] groupOf;
    /**
     * Per layer, the highest lane index; it stretches the keys of nodes without a lane across all
     * lane bands.
     */
    int[] groupCount;
    Comparator groupComparator;
    private LayeringStrategy layering;
    private LayoutContext layoutContext;
    private NodeData[] nodeData;

    public static final byte MODE_DEFAULT = 0;
    public static final byte MODE_ALTERNATE = 1;

    private static final int INDEX_FIRST = 0;
    private static final int INDEX_SECOND = 1;
    private static final int INDEX_THIRD = 2;

    /**
     * Per-node tallies of just-opened edges by side + 2, reset at the start of each forwardCost
     * and backwardCost call.
     */
    final int[] counts = new int[4];

    /**
     * Bit flags returned by the swap passes; CHANGED_SWEEP is set only by swaps that strictly
     * lowered the crossing count.
     */
    private static final byte CHANGED_BOTH = 3;
    private static final byte CHANGED_LEFT = 1;
    private static final byte CHANGED_RIGHT = 2;
    private static final byte CHANGED_SWEEP = 4;

    public void setSweepEnabled(boolean enabled) { this.sweepEnabled = enabled; }
    public boolean getSweepEnabled() { return sweepEnabled; }
    public void setCompactMode(boolean compact) { this.compactMode = compact; }
    public boolean getCompactMode() { return compactMode; }
    public void setMode(byte mode) {
        if (mode != MODE_DEFAULT && mode != MODE_ALTERNATE) {
            throw new IllegalArgumentException();
        }
        this.mode = mode;
    }
    public byte getMode() { return mode; }
    public long getTimeLimit() { return timeLimit; }
    public int getMaxRounds() { return maxRounds; }
    public void setMaxRounds(int rounds) { this.maxRounds = rounds; }
    public void setTimeLimit(long millis) { this.timeLimit = millis; }

    // ── Orientation pre-pass ───────────────────────────────────
    // Builds the per-edge side and weight arrays and the edge order
    // comparators.

    private EdgeOrder prepare(LayoutGraph core,
                    SegmentView result,
                    ElementLookup tracker,
                    int[] positions,
                    int[] membership) {
        // Fresh arrays sized by the current edge count, dummy edges included, handed to
        // EdgeOrder.create together with the ranks and layer numbers.
        forwardSide = new byte[core.edgeCount()];
        forwardWeight = new int[core.edgeCount()];
        backwardSide = new byte[core.edgeCount()];
        backwardWeight = new int[core.edgeCount()];
        return EdgeOrder.create(core, result, tracker, membership, positions,
                      forwardSide, forwardWeight,
                      backwardSide, backwardWeight,
                      ((byte) 1), ((byte) 0));
    }
    /**
     * Builds the EdgeOrder first and then lets orientEdge hand sides over between the two edges of
     * each self-loop dummy. membership holds the layer numbers, so orientEdge sees a negative
     * value at every dummy.
     */
    private EdgeOrder orientEdges(LayoutGraph core,
                        SegmentView result,
                        ElementLookup tracker,
                        int[] positions,
                        int[] membership) {
        boolean probe = Config.probe;
        EdgeOrder pending = prepare(core, result, tracker, positions, membership);
        EdgeCursor cursor = core.edges();
        while (cursor.ok()) {
            Edge edge = cursor.edge();
            // Runs once from each end, so that either the forward or the backward side of an edge
            // can trigger the hand-over.
            orientEdge(edge, forwardSide, backwardSide, membership);
            orientEdge(edge, backwardSide, forwardSide, membership);
            cursor.next();
            if (probe) {
                break;
            }
        }
        return pending;
    }

    // An edge to a self-loop dummy with a left or right side passes
    // its side on to the dummy's other edge while that one is fixed.
    private static void orientEdge(Edge edge,
                                    byte[] ownSide, byte[] otherSide,
                                    int[] positions) {
        int edgeId2 = edge.index();
        // Only edges with a left or right side are handed over; SIDE_NONE and SIDE_FIXED stay as
        // they are.
        if (Math.abs(ownSide[edgeId2]) != SIDE_RIGHT) {
            return;
        }
        // The array passed in holds layer numbers, so a negative target is a self-loop dummy; its
        // other in-edge is the next one, or the previous one when this edge is last.
        if (positions[edge.target().index()] < 0) {
            Edge prevEdge = edge.nextInEdge();
            Edge other = prevEdge != null ? prevEdge : edge.prevInEdge();
            int edgeId1 = other.index();
            // Example: ownSide[e] is 1 and the partner's opposite side is SIDE_FIXED; then
            // otherSide[e] becomes -1, otherSide[partner] becomes 1 and ownSide[partner] becomes
            // -1, so the two edges mirror each other.
            if (otherSide[edgeId1] == SIDE_FIXED) {
                otherSide[edgeId2] = (byte) -ownSide[edgeId2];
                otherSide[edgeId1] = ownSide[edgeId2];
                ownSide[edgeId1] = (byte) -ownSide[edgeId2];
            }
        }
    }
    // ── Randomization ──────────────────

    private void randomize(Graph graph,
                            SeededRandom rng) {
        boolean probe = Config.probe;
        NodeCursor cursor = graph.nodes();
        while (cursor.ok()) {
            Node3 node = cursor.node();
            int id = node.index();
            // Random integers stored as floats give every node a random key; afterwards the edge
            // lists are re-sorted by comparators built on this reducer.
            positions[id] = rng.nextInt();
            cursor.next();
            if (probe) {
                return;
            }
        }
        graph.sortEdges(
            new InEdgeValueComparator(this), new OutEdgeValueComparator(this));
    }

    private int totalCrossings() {
        boolean probe = Config.probe;
        // Every edge list is re-sorted with the initial comparators before counting, since the
        // counter walks each node's edges in list order.
        applyGraphComparators(graph, initialA, initialB);
        int total = 0;
        // Pairs are counted from the last layer back to the first; a graph with a single layer
        // yields zero.
        int i = layers.length - 1;
        while (i > 0) {
            total += countCrossingsBetween(layers[i - 1], layers[i]);
            i--;
            if (probe) {
                break;
            }
        }
        return total;
    }

    private int countCrossingsBetween(ChainList layer1,
                                    ChainList layer2) {
        boolean probe = Config.probe;
        ListCell lead1 = layer1.firstCell();
        ListCell lead2 = layer2.firstCell();

        bufA.clear();
        bufB.clear();
        bufC.clear();
        bufD.clear();
        int total = 0;

        // Both layers are walked in lockstep, the first layer's node before the second's at each
        // index, so each edge is opened by whichever endpoint comes first and closed by the other.
        // When one layer is longer, the two loops below finish its remaining nodes.
        while (lead1 != null && lead2 != null) {
            // The first layer closes from A, keeps arcs in C and opens into B; the second layer
            // mirrors this with B, D and A.
            total += forwardCost((Node3) lead1.info(), bufA, bufC, bufB)
                + backwardCost((Node3) lead2.info(), bufB, bufD, bufA);
            lead1 = lead1.next();
            lead2 = lead2.next();
            if (probe) {
                break;
            }
        }
        while (lead1 != null) {
            total += forwardCost((Node3) lead1.info(), bufA, bufC, bufB);
            lead1 = lead1.next();
            if (probe) {
                break;
            }
        }
        while (lead2 != null) {
            total += backwardCost((Node3) lead2.info(), bufB, bufD, bufA);
            lead2 = lead2.next();
            if (probe) {
                break;
            }
        }
        return total;
    }

    // Counts the crossings of the out-edges of node with the edges that
    // are still open; counts tallies newly opened edges by their side.
    private int forwardCost(Node3 node,
                            ChainList opposite,
                            ChainList cross,
                            ChainList same) {
        boolean probe = Config.probe;
        // Rank of this node, compared with the source ranks of open edges when a zero-weight edge
        // is closed.
        int refPos = indexOf[node.index()];
        // counts is indexed by side + 2, so SIDE_FIXED, LEFT, NONE and RIGHT land on 0 to 3.
        counts[INDEX_FIRST] =
            counts[INDEX_SECOND] = counts[INDEX_THIRD] =
            counts[SIDE_RIGHT + 2] = 0;
        int total = 0;

        Edge edge = node.firstOutEdge();
        while (edge != null) {
            int id = edge.index();
            ListCell link = linkBuffer[id];

            // The edge is not open yet, so this node is the first endpoint reached.
            if (link.info() == null) {
                // For a dummy target the dummy's other edge is put on the cross list instead, so
                // the arc is closed when the node at that edge's far end is reached.
                if (layerOf[edge.target().index()] < 0) {
                    Edge prevEdge =
                        edge.nextInEdge();
                    Edge other = prevEdge != null
                        ? prevEdge : edge.prevInEdge();
                    ListCell oLink = linkBuffer[other.index()];
                    cross.addCell(oLink);
                    oLink.setInfo(other);
                    if (probe) {
                        total += cross.size();
                        same.addCell(link);
                        link.setInfo(edge);
                    }
                } else {
                    // A normal edge crosses every dummy arc still open in this layer, then waits
                    // on the same list for its other endpoint.
                    total += cross.size();
                    same.addCell(link);
                    link.setInfo(edge);
                }
                // Tallies the just-opened edge by its side for the subtraction further down.
                counts[forwardSide[id] + 2]++;
            } else if (layerOf[edge.target().index()] < 0) {
                cross.removeCell(link);
                link.setInfo(null);
                ListCell fromLink = link.next();
                while (fromLink != null) {
                    total++;
                    fromLink = fromLink.next();
                    if (probe) {
                        break;
                    }
                }
            } else {
                // Closing a normal edge that was opened from the other layer; every cell before it
                // on that list was opened earlier and is still open.
                opposite.removeCell(link);
                link.setInfo(null);
                // With a positive weight all of those count, plus each edge and arc this layer
                // currently has open, with no subtraction.
                if (forwardWeight[id] > 0) {
                    ListCell fromLink = link.prev();
                    while (fromLink != null) {
                        total++;
                        fromLink = fromLink.prev();
                        if (probe) {
                            break;
                        }
                    }
                    total += same.size() + cross.size();
                } else {
                    // With zero weight an earlier edge counts only when its source lies after this
                    // node or, unless this side is SIDE_FIXED, when its side is greater than this
                    // edge's side.
                    byte side = forwardSide[id];
                    ListCell fromLink = link.prev();
                    while (fromLink != null) {
                        Edge eKtoI =
                            (Edge) fromLink.info();
                        int jPos = indexOf[eKtoI.source().index()];
                        if (jPos > refPos
                            || side != SIDE_FIXED
                                && forwardSide[eKtoI.index()] > side) {
                            total++;
                        }
                        fromLink = fromLink.prev();
                        if (probe) {
                            break;
                        }
                    }
                    total += same.size() + cross.size();
                    // Edges this node has just opened with the same side start at this node yet
                    // were counted through same.size(), so their tally is taken off; SIDE_FIXED
                    // subtracts nothing.
                    switch (side) {
                        case SIDE_LEFT:
                            total -= counts[1];
                            break;
                        case SIDE_NONE:
                            total -= counts[2];
                            break;
                        case SIDE_RIGHT:
                            total -= counts[3];
                            break;
                        default:
                            break;
                    }
                }
            }

            edge = edge.nextOutEdge();
            if (probe) {
                break;
            }
        }

        return total;
    }

    // Counterpart of forwardCost for the in-edges of node.
    private int backwardCost(Node3 node,
                            ChainList opposite,
                            ChainList cross,
                            ChainList same) {
        boolean probe = Config.probe;
        int refPos = indexOf[node.index()];
        counts[INDEX_FIRST] =
            counts[INDEX_SECOND] = counts[INDEX_THIRD] =
            counts[SIDE_RIGHT + 2] = 0;
        int total = 0;

        // Walks in-edges instead; a dummy source hands over to the dummy's other out-edge, and
        // ranks are compared at the target end of open edges.
        Edge edge = node.firstInEdge();
        while (edge != null) {
            int id = edge.index();
            ListCell link = linkBuffer[id];

            if (link.info() == null) {
                if (layerOf[edge.source().index()] < 0) {
                    Edge nextEdge =
                        edge.nextOutEdge();
                    Edge other = nextEdge != null
                        ? nextEdge : edge.prevOutEdge();
                    ListCell oLink = linkBuffer[other.index()];
                    cross.addCell(oLink);
                    oLink.setInfo(other);
                    if (probe) {
                        total += cross.size();
                        same.addCell(link);
                        link.setInfo(edge);
                    }
                } else {
                    total += cross.size();
                    same.addCell(link);
                    link.setInfo(edge);
                }
                counts[backwardSide[id] + 2]++;
            } else if (layerOf[edge.source().index()] < 0) {
                cross.removeCell(link);
                link.setInfo(null);
                ListCell toLink = link.next();
                while (toLink != null) {
                    total++;
                    toLink = toLink.next();
                    if (probe) {
                        break;
                    }
                }
            } else {
                opposite.removeCell(link);
                link.setInfo(null);
                // Same weight rule as forwardCost, read from backwardWeight and backwardSide.
                if (backwardWeight[id] > 0) {
                    ListCell toLink = link.prev();
                    while (toLink != null) {
                        total++;
                        toLink = toLink.prev();
                        if (probe) {
                            break;
                        }
                    }
                    total += same.size() + cross.size();
                } else {
                    byte side = backwardSide[id];
                    ListCell toLink = link.prev();
                    while (toLink != null) {
                        Edge previous = (Edge) toLink.info();
                        int jPos = indexOf[previous.target().index()];
                        if (jPos > refPos
                            || side != SIDE_FIXED
                                && backwardSide[previous.index()] > side) {
                            total++;
                        }
                        toLink = toLink.prev();
                        if (probe) {
                            break;
                        }
                    }
                    total += same.size() + cross.size();
                    switch (side) {
                        case SIDE_LEFT:
                            total -= counts[1];
                            break;
                        case SIDE_NONE:
                            total -= counts[2];
                            break;
                        case SIDE_RIGHT:
                            total -= counts[3];
                            break;
                        default:
                            break;
                    }
                }
            }

            edge = edge.nextInEdge();
            if (probe) {
                break;
            }
        }

        return total;
    }

    /**
     * Runs swap passes from the first layer to the last until a pass ends without a strict
     * improvement in its last layer.
     */
    private byte optimizeAll(int[] costBuffer) {
        return sweepRange(0, layers.length - 1, costBuffer);
    }

    // Repeats swap passes over the layers from direction to startLayer
    // while the last layer of a pass still changed, at most 19 times.
    private byte sweepRange(int direction, int startLayer,
                                    int[] offsets) {
        boolean probe = Config.probe;

        // The first argument is the layer a pass starts at and the second the layer it ends at; a
        // start above the end walks the layers downward.
        if (direction > startLayer) {
            boolean changed = true;
            byte result = 0;
            int guard = 20;
            while (changed && --guard > 0) {
                changed = false;
                int layer = direction;
                while (layer >= startLayer) {
                    ChainList current = layers[layer];
                    // In-edges get upperA and out-edges get upperB before the layer is swapped,
                    // since the pairwise counts merge these lists in list order.
                    applyNodeComparators(current, upperA, upperB);
                    byte sweepResult = optimizeLayer(
                        current, true, true, offsets);
                    changed = (sweepResult & CHANGED_SWEEP) != 0;
                    // The returned byte collects the flags of every layer in every pass.
                    result |= sweepResult;
                    layer--;
                    if (probe) {
                        break;
                    }
                }
                if (probe) {
                    break;
                }
            }
            return result;
        }

        boolean changed = true;
        byte result = 0;
        int guard = 20;
        while (changed && --guard > 0) {
            changed = false;
            int layer = direction;
            while (layer <= startLayer) {
                ChainList current = layers[layer];
                applyNodeComparators(current, upperA, upperB);
                byte sweepResult = optimizeLayer(
                    current, true, true, offsets);
                changed = (sweepResult & CHANGED_SWEEP) != 0;
                result |= sweepResult;
                layer++;
                if (probe) {
                    break;
                }
            }
            if (probe) {
                break;
            }
        }
        return result;
    }
    private byte optimizeLayer(ChainList layer,
                                boolean requireTranspose,
                                boolean requireSift,
                                int[] offsets) {
        // A pass from the front followed by a pass from the back; their flags are merged.
        byte result = swapPassForward(layer, requireTranspose, requireSift, offsets);
        return (byte) (result | swapPassBackward(layer, requireTranspose, requireSift, offsets));
    }

    /**
     * Front-to-back pass over adjacent pairs. A pair is swapped when that strictly lowers the
     * crossings among the checked edge lists or, on equal crossings, when pairCost prefers the
     * swapped order; ranks and list cells are always swapped together.
     */
    private byte swapPassForward(ChainList layer,
                                        boolean requireTranspose,
                                        boolean requireSift, int[]
                                        positions) {
        boolean probe = Config.probe;
        int changed = 0;
        boolean rightChanged = false;
        boolean leftChanged = false;

        ListCell link = layer.firstCell();
        int j = 0;
        // A layer with fewer than two nodes has no pair to test.
        while (j < layer.size() - 1) {
            ListCell nextLink = link;
            // link advances one cell per step whether or not the pair is swapped, so after a swap
            // the moved left node is compared with its new right neighbour.
            link = nextLink.next();
            Node3 left = (Node3) nextLink.info();
            Node3 right = (Node3) link.info();

            if (probe) {
                break;
            }

            // A layering strategy alone decides which pairs may swap; lanes are checked only when
            // there is no strategy.
            if (layering != null) {
                if (layering.isSwapForbidden(graph, left, right)) {
                    j++;
                    continue;
                }
            } else if (groupOf != null) {
                int leftGroup = groupOf[left.index()];
                int rightGroup = groupOf[right.index()];
                // Nodes in two different lanes never swap; a node without a lane (-1) may swap
                // with any node.
                if (leftGroup >= 0 && rightGroup >= 0 && leftGroup != rightGroup) {
                    j++;
                    continue;
                }
            }

            // With the layout context enabled, only two nodes that both have data in the same
            // group may swap, and never when either is of kind 12 or 13.
            if (layoutContext.isEnabled()) {
                if (nodeData[right.index()] == null
                        || nodeData[left.index()] == null
                        || nodeData[left.index()].group()
                            != nodeData[right.index()].group()) {
                    j++;
                    continue;
                }
                byte leftKind = nodeData[left.index()].type();
                byte rightKind = nodeData[right.index()].type();
                if (leftKind == 12
                        || leftKind == 13
                        || rightKind == 12
                        || rightKind == 13) {
                    j++;
                    continue;
                }
            }

            int costST = 0;
            int costTS = 0;

            // costST counts crossings with left before right, costTS with them swapped;
            // requireTranspose covers in-edges and requireSift covers out-edges.
            if (requireTranspose) {
                costST = countInEdgeCrossingsBetween(left, right, positions);
                // When only one edge type is checked and costST is zero, no swap can strictly
                // help, so costTS stays zero and the pair goes to the tie-break.
                if ((requireSift || costST > 0)) {
                    costTS = countInEdgeCrossingsBetween(right, left, positions);
                }
            }

            if (requireSift) {
                costST += countNodeCrossingsBetween(left, right, positions);
                if ((requireTranspose || costST > 0)) {
                    costTS += countNodeCrossingsBetween(right, left, positions);
                }
            }

            if (costST < costTS) {
                j++;
                continue;
            }

            // Strict improvement: ranks and cells are swapped and the swap counts toward
            // CHANGED_SWEEP.
            if (costST > costTS) {
                changed++;
                int posL = positions[left.index()];
                int posR = positions[right.index()];
                positions[left.index()] = posR;
                positions[right.index()] = posL;
                link.setInfo(left);
                nextLink.setInfo(right);
                // The flags record whether either swapped node has out-edges (left flag) or
                // in-edges (right flag).
                boolean lc = left.outDegree() > 0
                    || right.outDegree() > 0;
                leftChanged |= lc;
                boolean rc = left.inDegree() > 0
                    || right.inDegree() > 0;
                rightChanged |= rc;
                // sortNeighbors repairs the edge lists of both moved nodes using only the
                // comparators of the checked edge types; the last argument picks which end of the
                // lists is moved.
                sortNeighbors(left,
                    requireTranspose ? upperA : null,
                    requireSift ? upperB : null, true);
                sortNeighbors(right,
                    requireTranspose ? upperA : null,
                    requireSift ? upperB : null, false);
                j++;
                continue;
            }

            // Equal counts: pairCost compares the signed rank sums of the nodes' dummy partners in
            // both orders.
            int barST = pairCost(left, right, true, true, positions);
            int barTS = pairCost(right, left, true, true, positions);

            // A pairCost tie also swaps when both edge types are checked, as in optimizeAll; such
            // swaps leave CHANGED_SWEEP unset, so they never trigger another pass of sweepRange.
            if (barTS < barST
                    || barTS == barST && requireTranspose && requireSift) {
                int posL = positions[left.index()];
                int posR = positions[right.index()];
                positions[left.index()] = posR;
                positions[right.index()] = posL;
                link.setInfo(left);
                nextLink.setInfo(right);
                boolean lc = left.outDegree() > 0
                    || right.outDegree() > 0;
                leftChanged |= lc;
                boolean rc = left.inDegree() > 0
                    || right.inDegree() > 0;
                rightChanged |= rc;
                sortNeighbors(left,
                    requireTranspose ? upperA : null,
                    requireSift ? upperB : null, true);
                sortNeighbors(right,
                    requireTranspose ? upperA : null,
                    requireSift ? upperB : null, false);
            }
            j++;
        }

        return (byte) ((changed > 0 ? CHANGED_SWEEP : 0)
            | (rightChanged ? CHANGED_RIGHT : 0)
            | (leftChanged ? CHANGED_LEFT : 0));
    }

    private byte swapPassBackward(ChainList layer,
                                            boolean
                                            requireTranspose,
                                            boolean requireSift,
                                            int[] positions) {
        boolean probe = Config.probe;
        int changed = 0;
        boolean rightChanged = false;
        boolean leftChanged = false;

        ListCell link = layer.lastCell();
        // Mirror of swapPassForward starting from the back: k indexes the left node of the pair,
        // and after a swap the right node keeps moving toward the front.
        int k = layer.size() - 2;
        while (k >= 0) {
            ListCell prevLink = link;
            link = link.prev();
            Node3 left = (Node3) link.info();
            Node3 right = (Node3) prevLink.info();

            if (probe) {
                break;
            }

            if (layering != null) {
                if (layering.isSwapForbidden(graph, left, right)) {
                    k--;
                    continue;
                }
            } else if (groupOf != null) {
                int leftGroup = groupOf[left.index()];
                int rightGroup = groupOf[right.index()];
                if (leftGroup >= 0 && rightGroup >= 0 && leftGroup != rightGroup) {
                    k--;
                    continue;
                }
            }

            if (layoutContext.isEnabled()) {
                if (nodeData[right.index()] == null
                        || nodeData[left.index()] == null
                        || nodeData[right.index()].group()
                            != nodeData[left.index()].group()) {
                    k--;
                    continue;
                }
                byte leftKind = nodeData[left.index()].type();
                byte rightKind = nodeData[right.index()].type();
                if (leftKind == 12
                        || leftKind == 13
                        || rightKind == 12
                        || rightKind == 13) {
                    k--;
                    continue;
                }
            }

            int costST = 0;
            int costTS = 0;

            if (requireTranspose) {
                costST = countInEdgeCrossingsBetween(left, right, positions);
                if ((requireSift || costST > 0)) {
                    costTS = countInEdgeCrossingsBetween(right, left, positions);
                }
            }

            if (requireSift) {
                costST += countNodeCrossingsBetween(left, right, positions);
                if ((requireTranspose || costST > 0)) {
                    costTS += countNodeCrossingsBetween(right, left, positions);
                }
            }

            if (costST < costTS) {
                k--;
                continue;
            }

            if (costST > costTS) {
                changed++;
                int posL = positions[left.index()];
                int posR = positions[right.index()];
                positions[left.index()] = posR;
                positions[right.index()] = posL;
                prevLink.setInfo(left);
                link.setInfo(right);
                boolean lc = left.outDegree() > 0
                    || right.outDegree() > 0;
                leftChanged |= lc;
                boolean rc = left.inDegree() > 0
                    || right.inDegree() > 0;
                rightChanged |= rc;
                sortNeighbors(left,
                    requireTranspose ? upperA : null,
                    requireSift ? upperB : null, true);
                sortNeighbors(right,
                    requireTranspose ? upperA : null,
                    requireSift ? upperB : null, false);
                k--;
                continue;
            }

            int barST = pairCost(left, right, true, true, positions);
            int barTS = pairCost(right, left, true, true, positions);

            if (barTS < barST
                    || barTS == barST && requireTranspose && requireSift) {
                int posL = positions[left.index()];
                int posR = positions[right.index()];
                positions[left.index()] = posR;
                positions[right.index()] = posL;
                prevLink.setInfo(left);
                link.setInfo(right);
                boolean lc = left.outDegree() > 0
                    || right.outDegree() > 0;
                leftChanged |= lc;
                boolean rc = left.inDegree() > 0
                    || right.inDegree() > 0;
                rightChanged |= rc;
                sortNeighbors(left,
                    requireTranspose ? upperA : null,
                    requireSift ? upperB : null, true);
                sortNeighbors(right,
                    requireTranspose ? upperA : null,
                    requireSift ? upperB : null, false);
            }
            k--;
        }

        return (byte) ((changed > 0 ? CHANGED_SWEEP : 0)
            | (rightChanged ? CHANGED_RIGHT : 0)
            | (leftChanged ? CHANGED_LEFT : 0));
    }
    // ── Neighbor sort and pair ranking ───────────────────────────

    /**
     * Moves the last (first is true) or first (first is false) in-edge and
     * out-edge of the node across the opposite end of its list for as long
     * as the given comparators rank the two ends the wrong way round.
     *
     * @param node the node
     * @param tracker1 comparator for the in-edges, or null
     * @param tracker2 comparator for the out-edges, or null
     * @param first which end of the edge lists is moved
     */
    private void sortNeighbors(Node3 node, Comparator tracker1,
                                Comparator tracker2, boolean first) {
        boolean probe = Config.probe;
        if (first) {
            if (tracker1 != null && node.inDegree() > 1) {
                Edge edge0 = node.firstInEdge();
                Edge edge1 = node.lastInEdge();
                // The last in-edge is re-read after each move, and the loop ends as soon as the
                // comparator no longer ranks the first in-edge above the last one.
                while (tracker1.compare(edge0, edge1) > 0) {
                    Edge nextEdge = edge1.nextOutEdge();
                    if (nextEdge != null) {
                        graph.moveEdge(
                                edge1, edge1.nextOutEdge(), edge0, 1, 1);
                    } else {
                        // When edge1 is last in its source's out-list, its predecessor there
                        // serves as the reference edge and the position flag flips to 0.
                        graph.moveEdge(
                                edge1, edge1.prevOutEdge(), edge0, 0, 1);
                    }
                    edge1 = node.lastInEdge();
                    if (probe) {
                        break;
                    }
                }
            }
            if (tracker2 == null || node.outDegree() <= 1) {
                return;
            }
            Edge edge0 = node.firstOutEdge();
            Edge edge1 = node.lastOutEdge();
            while (tracker2.compare(edge0, edge1) > 0) {
                Edge nextEdge = edge1.nextInEdge();
                if (nextEdge != null) {
                    graph.moveEdge(edge1, edge0, nextEdge, 1, 1);
                } else {
                    graph.moveEdge(
                        edge1, edge0, edge1.prevInEdge(), 1, 0);
                }
                edge1 = node.lastOutEdge();
                if (probe) {
                    break;
                }
            }
            return;
        }
        if (tracker1 != null && node.inDegree() > 1) {
            Edge edge0 = node.lastInEdge();
            Edge edge1 = node.firstInEdge();
            while (tracker1.compare(edge1, edge0) > 0) {
                Edge nextEdge = edge1.nextOutEdge();
                if (nextEdge != null) {
                    graph.moveEdge(
                        edge1, edge1.nextOutEdge(), edge0, 1, 0);
                } else {
                    graph.moveEdge(
                            edge1, edge1.prevOutEdge(), edge0, 0, 0);
                }
                edge1 = node.firstInEdge();
                if (probe) {
                    break;
                }
            }
        }
        if (tracker2 == null || node.outDegree() <= 1) {
            return;
        }
        Edge edge0 = node.lastOutEdge();
        Edge edge1 = node.firstOutEdge();
        while (tracker2.compare(edge1, edge0) > 0) {
            Edge nextEdge = edge1.nextInEdge();
            if (nextEdge != null) {
                graph.moveEdge(edge1, edge0, nextEdge, 0, 1);
            } else {
                graph.moveEdge(
                    edge1, edge0, edge1.prevInEdge(), 0, 0);
            }
            edge1 = node.firstOutEdge();
            if (probe) {
                break;
            }
        }
    }

    /**
     * Rank-based cost of placing s1 before s2, taken over the self-loop
     * dummies reached through in-edges (onlyBoth) and out-edges (onlySingle).
     */
    private int pairCost(Node3 s1, Node3 s2,
                        boolean onlyBoth, boolean onlySingle, int[] positions) {
        int c21 = 0;
        if (onlyBoth) {
            c21 = countForwardCrossings(s1, s2, positions);
        }
        if (onlySingle) {
            c21 += countNodeCrossings(s1, s2, positions);
        }
        return c21;
    }

    /**
     * Sums the signs of the rank differences between s1 and the nodes that
     * its in-edges reach through self-loop dummies, leaving out s2.
     */
    private int countForwardCrossings(Node3 s1, Node3 s2, int[] positions) {
        boolean probe = Config.probe;
        int result = 0;

        int p1 = positions[s1.index()];

        Edge edge = s1.firstInEdge();
        while (edge != null) {
            int side = layerOf[edge.source().index()];
            if (probe) {
                return side;
            }
            // Only dummy sources count; the partner is the target of the dummy's other out-edge.
            if (side < 0) {
                Node3 node = edge.nextOutEdge() == null ?
                                                edge.prevOutEdge().target() : edge.nextOutEdge().target();
                if (node != s2) {
                    int p3 = positions[node.index()];
                    // Example: s1 at rank 3 with partners at ranks 1, 5 and 6 gives -1 + 1 + 1 =
                    // 1.
                    int sign = p3 - p1;
                    result += sign > 0 ? 1 : (sign < 0 ? -1 : 0);
                }
            }
            edge = edge.nextInEdge();
            if (probe) {
                break;
            }
        }

        return result;
    }

    /**
     * Sums the signs of the rank differences between s1 and the nodes that
     * its out-edges reach through self-loop dummies, leaving out s2.
     */
    private int countNodeCrossings(Node3 s1, Node3 s2, int[] positions) {
        boolean probe = Config.probe;
        int result = 0;

        int p1 = positions[s1.index()];

        Edge edge = s1.firstOutEdge();
        while (edge != null) {
            int side = layerOf[edge.target().index()];
            if (probe) {
                return side;
            }
            if (side < 0) {
                Node3 node = edge.nextInEdge() == null ?
                                        edge.prevInEdge().source() : edge.nextInEdge().source();
                if (node != s2) {
                    int p3 = positions[node.index()];
                    int sign = p3 - p1;
                    result += sign > 0 ? 1 : (sign < 0 ? -1 : 0);
                }
            }
            edge = edge.nextOutEdge();
            if (probe) {
                break;
            }
        }

        return result;
    }

    /**
     * Counts the crossings between the out-edges of s1 and s2 when s1 is
     * placed before s2, merging both edge lists by target rank and breaking
     * ties by edge side and weight.
     */
    private int countNodeCrossingsBetween(Node3 s1, Node3 s2, int[] positions) {
        boolean probe = Config.probe;
        int result = 0;

        // rank2 counts the s2 edges already merged; each s1 edge merged after them crosses all of
        // them when s1 stands before s2. Example: targets 1 and 3 for s1 and 0 and 2 for s2 merge
        // as 0, 1 (adds 1), 2, then the leftover 3 adds 2, giving 3.
        int rank2 = 0;
        Edge iter1 = s1.firstOutEdge();
        Edge iter2 = s2.firstOutEdge();

        while (iter1 != null && iter2 != null) {
            boolean flag = true;

            decide: {
                // An s1 edge into a dummy is compared by the dummy's partner e3 instead of by its
                // own target.
                if (layerOf[iter1.target().index()] < 0) {
                    Edge edge1 = iter1.nextInEdge() == null ?
                                                    iter1.prevInEdge() : iter1.nextInEdge();
                    Node3 e3 = edge1.source();
                    // An arc that joins s1 and s2 is skipped on either side.
                    if (e3 == s2) {
                        iter1 = iter1.nextOutEdge();
                        continue;
                    }
                    // o3 is true when the partner lies before s1.
                    boolean o3 = positions[e3.index()] < positions[s1.index()];
                    if (layerOf[iter2.target().index()] < 0) {
                        Edge edge2 = iter2.nextInEdge() == null ?
                                                        iter2.prevInEdge() : iter2.nextInEdge();
                        Node3 e4 = edge2.source();
                        if (e4 == s1) {
                            iter2 = iter2.nextOutEdge();
                            continue;
                        }
                        boolean o4 = positions[e4.index()] < positions[s2.index()];
                        // Both arcs point the same way: the one whose partner lies further back is
                        // merged first; on equal partners the forward sides decide, then nonzero
                        // weights, and SIDE_FIXED keeps the s1 edge first.
                        if (o3 == o4) {
                            int sign = positions[e3.index()] - positions[e4.index()];
                            if (sign == 0) {
                                int id1 = edge1.index();
                                byte side1b = forwardSide[id1];
                                int id2 = edge2.index();
                                byte side2b = forwardSide[id2];
                                if (side1b == SIDE_FIXED
                                    || side2b == SIDE_FIXED) {
                                    break decide;
                                }
                                if (side1b < side2b) {
                                    flag = false;
                                    break decide;
                                }
                                if (side1b != side2b) {
                                    break decide;
                                }
                                int w1 = forwardWeight[id1];
                                int w2 = forwardWeight[id2];
                                if (w1 != 0 && w2 != 0 && w1 < w2) {
                                    flag = false;
                                }
                                break decide;
                            }
                            flag = sign > 0;
                            break decide;
                        }
                    }
                    // Only s1's edge is an arc, or the two arcs point opposite ways: s1's arc is
                    // merged first exactly when its partner lies before s1.
                    flag = o3;
                    break decide;
                }
                if (layerOf[iter2.target().index()] < 0) {
                    Node3 e4 = iter2.nextInEdge() == null ?
                                                    iter2.prevInEdge().source() : iter2.nextInEdge().source();
                    if (e4 == s1) {
                        iter2 = iter2.nextOutEdge();
                        continue;
                    }
                    // Only s2's edge is an arc: s1's edge is merged first unless that arc's
                    // partner lies before s1.
                    flag = positions[e4.index()] >= positions[s1.index()];
                    break decide;
                }
                // Two normal edges merge by target rank; on equal targets an s1 edge with the
                // higher backward side, or with the larger weight when both weights are nonzero,
                // is merged second, while SIDE_FIXED keeps it first.
                int p3 = positions[iter1.target().index()];
                int p4 = positions[iter2.target().index()];
                if (p3 == p4) {
                    int id1 = iter1.index();
                    byte side1b = backwardSide[id1];
                    int id2 = iter2.index();
                    byte side2b = backwardSide[id2];
                    if (side1b != SIDE_FIXED && side2b != SIDE_FIXED) {
                        if (side1b > side2b) {
                            flag = false;
                        } else if (side1b == side2b) {
                            int w1 = backwardWeight[id1];
                            int w2 = backwardWeight[id2];
                            if (w1 != 0 && w2 != 0 && w1 > w2) {
                                flag = false;
                            }
                        }
                    }
                } else {
                    flag = p3 < p4;
                }
            }

            if (flag) {
                result += rank2;
                iter1 = iter1.nextOutEdge();
            } else {
                rank2++;
                iter2 = iter2.nextOutEdge();
            }
        }

        // Leftover s1 edges each cross every s2 edge merged so far, except arcs that lead to s2;
        // when rank2 is zero there is nothing to add.
        if (rank2 > 0) {
            while (iter1 != null) {
                int side = layerOf[iter1.target().index()];
                if (probe) {
                    return side;
                }
                if (side < 0) {
                    Node3 node = iter1.nextInEdge() == null ?
                                        iter1.prevInEdge().source() : iter1.nextInEdge().source();
                    if (node != s2) {
                        result += rank2;
                    }
                } else {
                    result += rank2;
                }
                iter1 = iter1.nextOutEdge();
                if (probe) {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Counterpart of countNodeCrossingsBetween for the in-edges of s1 and s2.
     */
    private int countInEdgeCrossingsBetween(Node3 s1, Node3 s2, int[] positions) {
        boolean probe = Config.probe;
        int result = 0;

        int rank2 = 0;
        Edge iter1 = s1.firstInEdge();
        Edge iter2 = s2.firstInEdge();

        while (iter1 != null && iter2 != null) {
            boolean flag = true;

            decide: {
                // Same merge as countNodeCrossingsBetween, using in-edges, source ranks and the
                // side arrays swapped.
                if (layerOf[iter1.source().index()] < 0) {
                    Edge edge1 = iter1.nextOutEdge() == null ?
                                                    iter1.prevOutEdge() : iter1.nextOutEdge();
                    Node3 e3 = edge1.target();
                    if (e3 == s2) {
                        iter1 = iter1.nextInEdge();
                        continue;
                    }
                    boolean o3 = positions[e3.index()] < positions[s1.index()];
                    if (layerOf[iter2.source().index()] < 0) {
                        Edge edge2 = iter2.nextOutEdge() == null ?
                                                        iter2.prevOutEdge() : iter2.nextOutEdge();
                        Node3 e4 = edge2.target();
                        if (e4 == s1) {
                            iter2 = iter2.nextInEdge();
                            continue;
                        }
                        boolean o4 = positions[e4.index()] < positions[s2.index()];
                        if (o3 == o4) {
                            int sign = positions[e3.index()] - positions[e4.index()];
                            if (sign == 0) {
                                int id1 = edge1.index();
                                byte side1b = backwardSide[id1];
                                int id2 = edge2.index();
                                byte side2b = backwardSide[id2];
                                if (side1b == SIDE_FIXED
                                    || side2b == SIDE_FIXED) {
                                    break decide;
                                }
                                if (side1b < side2b) {
                                    flag = false;
                                    break decide;
                                }
                                if (side1b != side2b) {
                                    break decide;
                                }
                                int w1 = backwardWeight[id1];
                                int w2 = backwardWeight[id2];
                                if (w1 != 0 && w2 != 0 && w1 < w2) {
                                    flag = false;
                                }
                                break decide;
                            }
                            flag = sign > 0;
                            break decide;
                        }
                    }
                    flag = o3;
                    break decide;
                }
                if (layerOf[iter2.source().index()] < 0) {
                    Node3 e4 = iter2.nextOutEdge() == null ?
                                                    iter2.prevOutEdge().target() : iter2.nextOutEdge().target();
                    if (e4 == s1) {
                        iter2 = iter2.nextInEdge();
                        continue;
                    }
                    flag = positions[e4.index()] >= positions[s1.index()];
                    break decide;
                }
                int p3 = positions[iter1.source().index()];
                int p4 = positions[iter2.source().index()];
                if (p3 == p4) {
                    int id1 = iter1.index();
                    byte side1b = forwardSide[id1];
                    int id2 = iter2.index();
                    byte side2b = forwardSide[id2];
                    if (side1b != SIDE_FIXED && side2b != SIDE_FIXED) {
                        if (side1b > side2b) {
                            flag = false;
                        } else if (side1b == side2b) {
                            int w1 = forwardWeight[id1];
                            int w2 = forwardWeight[id2];
                            if (w1 != 0 && w2 != 0 && w1 > w2) {
                                flag = false;
                            }
                        }
                    }
                } else {
                    flag = p3 < p4;
                }
            }

            if (flag) {
                result += rank2;
                iter1 = iter1.nextInEdge();
            } else {
                rank2++;
                iter2 = iter2.nextInEdge();
            }
        }

        if (rank2 > 0) {
            while (iter1 != null) {
                int side = layerOf[iter1.source().index()];
                if (probe) {
                    return side;
                }
                if (side < 0) {
                    Node3 node = iter1.nextOutEdge() == null ?
                                        iter1.prevOutEdge().target() : iter1.nextOutEdge().target();
                    if (node != s2) {
                        result += rank2;
                    }
                } else {
                    result += rank2;
                }
                iter1 = iter1.nextInEdge();
                if (probe) {
                    break;
                }
            }
        }

        return result;
    }

    // ── SequenceApplier ─────────────────────────────────────

    @Override
    public void applySequence(LayoutGraph layoutGraph,
                                SegmentView segmented,
                                ElementLookup annotation,
                                LayoutSink sink) {
        boolean probe = Config.probe;
        // Both come from the graph's data providers; the layout context is used without a null
        // check below, so the provider must supply one, while the layering strategy may be null.
        this.layoutContext = (LayoutContext)
            layoutGraph.dataProvider(Config.LAYOUT_CONTEXT_FEATURE)
                .get(layoutGraph);
        this.layering = (LayeringStrategy) layoutGraph.dataProvider(
            Config.LAYERING_FEATURE).get(layoutGraph);
        this.layers = new ChainList[segmented.size()];
        int maxIndex = 0;
        List idList = new ArrayList<>();
        int loopCount = 0;

        // Sums the self-loop counts of all nodes to size the rank arrays for the dummies created
        // below.
        NodeCursor cursor = layoutGraph.nodes();
        while (cursor.ok()) {
            loopCount += annotation.getNodeData(cursor.node()).selfLoopCount();
            cursor.next();
            if (probe) {
                break;
            }
        }

        // Room for the real nodes plus half the summed self-loop count; a dummy is created only at
        // the source end of each listed self-loop.
        this.layerOf = new int[layoutGraph.nodeCount() + (loopCount / 2)];
        this.indexOf = new int[layoutGraph.nodeCount() + (loopCount / 2)];

        // nodeData caches each real node's data for the swap checks, only when the context is
        // enabled; dummy slots stay null.
        if (layoutContext.isEnabled()) {
            nodeData = new NodeData[layoutGraph.nodeCount()
                                    + (loopCount / 2)];
            NodeCursor cursor1 = layoutGraph.nodes();
            while (cursor1.ok()) {
                NodeData info = annotation.getNodeData(cursor1.node());
                nodeData[cursor1.node().index()] = info;
                cursor1.next();
                if (probe) {
                    break;
                }
            }
        }

        // Self loops are routed through temporary dummy nodes, which are
        // removed again at the end.
        for (int i = 0; i < segmented.size(); ++i) {
            layers[i] = new ChainList();
            int p = 0;
            ChainList layerNodes = segmented.get(i).nodes();
            for (ListCell cell = ((ElementList) layerNodes).firstCell();
                    cell != null; cell = cell.next()) {
                Node3 node = (Node3) cell.info();
                NodeData info = annotation.getNodeData(node);
                if (info.selfLoopCount() > 0) {
                    for (ListCell loopCell = info.firstSelfLoopCell();
                            loopCell != null; loopCell = loopCell.next()) {
                        Edge edge = (Edge) loopCell.info();
                        EdgeData edgeData = annotation.getEdgeData(edge);
                        // A dummy is made only when this node is the loop edge's source.
                        if (edge.source() == node) {
                            Node3 dummy = layoutGraph.createNode();
                            idList.add(dummy);
                            // The reversed flag decides which way the two new edges run; either
                            // way both touch the dummy, one joining this node and one joining the
                            // edge's target.
                            if (edgeData.isReversed()) {
                                sink.createReverseEdge(dummy, node, edge, false, true);
                                sink.createEdge(dummy, edge.target(), edge, false, true);
                                // maxIndex tracks the largest degree for the size of scratch; with
                                // any self-loop it is at least 2.
                                maxIndex = Math.max(maxIndex, edge.target().inDegree());
                            } else {
                                sink.createEdge(node, dummy, edge, true, false);
                                sink.createReverseEdge(edge.target(), dummy, edge, true, false);
                                maxIndex = Math.max(maxIndex, edge.target().outDegree());
                            }
                            maxIndex = Math.max(2, maxIndex);
                            // Dummies get rank -1 and layer -(i + 1) and are never added to a
                            // layer list.
                            indexOf[dummy.index()] = -1;
                            layerOf[dummy.index()] = -(i + 1);
                        }
                        if (probe) {
                            break;
                        }
                    }
                }
                maxIndex = Math.max(maxIndex, Math.max(node.inDegree(), node.outDegree()));
                layers[i].addLast(node);
                // Ranks start as the order of the incoming layer list.
                indexOf[node.index()] = p;
                layerOf[node.index()] = i;
                p++;
                if (probe) {
                    break;
                }
            }
        }

        this.bufA = new ChainList();
        this.bufB = new ChainList();
        this.bufC = new ChainList();
        this.bufD = new ChainList();
        // Node and edge arrays are sized by capacity rather than count, so every index of the
        // graph, dummies included, fits.
        this.nodeBuffer = new Node3[layoutGraph.nodeCapacity()];
        this.positions = new float[layoutGraph.nodeCapacity()];
        this.linkBuffer = new ListCell[layoutGraph.edgeCapacity()];
        // Detached cells, one per edge, for the crossing counter
        ChainList cellSource = new ChainList();
        // addFirst followed by pop leaves the new cell with null info and outside any list, which
        // is the closed state the counter expects.
        for (int i = layoutGraph.edgeCapacity() - 1; i >= 0; i--) {
            linkBuffer[i] = cellSource.addFirst(null);
            cellSource.pop();
            if (probe) {
                break;
            }
        }
        this.scratch = new float[maxIndex + 2];
        // valueComparator orders nodes by the positions array created just above.
        this.valueComparator = new NodeValueComparator(positions);

        // sortBySidePreference reads the side arrays that orientEdges sets up, so these two calls
        // must stay in this order.
        EdgeOrder edgeOrder = orientEdges(layoutGraph, segmented, annotation, indexOf, layerOf);
        sortBySidePreference(layoutGraph, layers, indexOf);

        // Initial order: a layering strategy supplies key ranges and sorts every layer by its own
        // comparator; without one, lanes sort the layers if assignGroups found any.
        if (layering != null) {
            this.scaleFactor = new int[layoutGraph.nodeCapacity()];
            this.offsetValue = new int[layoutGraph.nodeCapacity()];
            layering.init(layoutGraph, annotation, false);
            layering.fillRanges(layoutGraph, offsetValue, scaleFactor);
            Comparator comparator = layering.createComparator(layoutGraph, layers, indexOf);
            for (int i = 0; i < layers.length; i++) {
                sortLayer(layers[i], indexOf, comparator);
                if (probe) {
                    break;
                }
            }
        } else if (assignGroups(layoutGraph, layers, annotation)) {
            this.groupComparator = new LaneComparator(groupOf);
            for (int i = 0; i < layers.length; i++) {
                sortLayer(layers[i], indexOf, groupComparator);
                if (probe) {
                    break;
                }
            }
        }

        // graph is set before the try because the swap passes move edges through it; the finally
        // block clears it again.
        this.graph = layoutGraph;
        try {
            this.lowerA = edgeOrder.orderComparator(false);
            this.lowerB = edgeOrder.orderComparator(true);
            this.upperB = edgeOrder.sideComparator(true);
            this.upperA = edgeOrder.sideComparator(false);
            this.initialA = lowerA;
            this.initialB = lowerB;

            long start = System.currentTimeMillis();
            SeededRandom rng = new SeededRandom(666L);
            // The first trial starts from a DFS order rooted at the first node of the first layer,
            // which the layout context then normalizes.
            orderByDfs(layoutGraph, layers, indexOf, null);
            layoutContext.normalize(layers, indexOf, true);
            // revIndex keeps the ranks of the best order seen across all trials.
            int[] revIndex = new int[indexOf.length];
            int globalBest = minimizeCrossings(rng);
            copyOrder(indexOf, revIndex);
            // Restarts run only while time remains and crossings are left.
            if (System.currentTimeMillis() - start < timeLimit && globalBest > 0) {
                for (int round = 0; round < maxRounds; round++) {
                    if (globalBest <= 0
                            || System.currentTimeMillis() - start >= timeLimit) {
                        break;
                    }
                    // Restarts alternate between two DFS orders and two
                    // random value orders
                    if ((round & 3) < 2) {
                        // Rounds 0, 1, 4, 5 and so on use a DFS from a random start with shuffled
                        // keys and edge lists.
                        orderByDfs(layoutGraph, layers, indexOf, rng);
                    } else {
                        // Without lanes or layering every node simply gets a random key.
                        if (groupOf == null && layering == null) {
                            for (int i = 0; i < positions.length; i++) {
                                positions[i] = rng.nextFloat();
                            }
                        } else if (groupOf != null) {
                            for (int i = 0; i < layers.length; i++) {
                                for (ListCell cell = layers[i].firstCell();
                                        cell != null; cell = cell.next()) {
                                    int id = ((Node3) cell.info()).index();
                                    int lane = groupOf[id];
                                    // A lane node draws from its own band, 2(lane + 1) up to
                                    // 2(lane + 1) + 1, e.g. lane 0 in [2, 3) and lane 1 in [4, 5);
                                    // a node without a lane draws from the whole span 0 to
                                    // 2(groupCount + 1).
                                    if (lane < 0) {
                                        positions[id] = rng.nextFloat() * (groupCount[i] + 1) * 2.0F;
                                    } else {
                                        positions[id] = rng.nextFloat() + (lane + 1) * 2;
                                    }
                                }
                            }
                        } else {
                            // With a layering strategy the random key falls into the node's range,
                            // offsetValue up to offsetValue + scaleFactor.
                            for (int i = 0; i < positions.length; i++) {
                                positions[i] = rng.nextFloat() * scaleFactor[i] + offsetValue[i];
                            }
                        }
                        // Sorting by the new keys also rewrites indexOf.
                        for (int i = 0; i < layers.length; i++) {
                            sortLayer(layers[i], indexOf, valueComparator);
                        }
                    }
                    layoutContext.normalize(layers, indexOf, true);
                    int currentCrossings = minimizeCrossings(rng);
                    // Only a strictly better trial replaces the saved best order.
                    if (currentCrossings < globalBest) {
                        copyOrder(indexOf, revIndex);
                        globalBest = currentCrossings;
                    }
                    if (probe) {
                        break;
                    }
                }
                // Layers and ranks go back to the best order found, which may be the one from
                // before the restarts.
                restoreOrder(revIndex);
            }
            // A final full swap sweep, run whether or not restarts happened.
            if (sweepEnabled) {
                optimizeAll(indexOf);
            }
        } finally {
            // Runs even when ordering fails: the layers are re-sorted by the layering or lane
            // comparator so that those constraints hold in the final order, and the strategy is
            // released.
            if (layering != null) {
                Comparator comparator = layering.createComparator(layoutGraph, layers, indexOf);
                for (int i = 0; i < layers.length; i++) {
                    sortLayer(layers[i], indexOf, comparator);
                    if (probe) {
                        break;
                    }
                }
                layering.dispose(layoutGraph, annotation, false);
            } else if (groupComparator != null) {
                for (int i = 0; i < layers.length; i++) {
                    sortLayer(layers[i], indexOf, groupComparator);
                    if (probe) {
                        break;
                    }
                }
            }
            for (int i = 0; i < idList.size(); i++) {
                layoutGraph.removeNode((Node3) idList.get(i));
                if (probe) {
                    break;
                }
            }
            // Per-call state is dropped so the reducer holds no references to the graph between
            // calls.
            graph = null;
            indexOf = null;
            layerOf = null;
            bufC = null;
            bufD = null;
            bufA = null;
            bufB = null;
            positions = null;
            linkBuffer = null;
            scratch = null;
            nodeBuffer = null;
            forwardSide = null;
            backwardSide = null;
            valueComparator = null;
            forwardWeight = null;
            backwardWeight = null;
            lowerA = null;
            lowerB = null;
            upperB = null;
            upperA = null;
            initialA = null;
            initialB = null;
            groupComparator = null;
            groupOf = null;
        }

        // Reached only when no exception escaped; each segment gets its reordered list and the
        // layout context then completes.
        if (layers != null) {
            for (int i = 0; i < segmented.size(); i++) {
                segmented.get(i).setNodes(layers[i]);
                if (probe) {
                    break;
                }
            }
            layoutContext.complete(segmented);
        }
        layers = null;
        layoutContext = null;
        if (Graph.debug) {
            Config.probe = !probe;
        }
    }

    // Sorts each layer by the side that the edges of its nodes prefer;
    // -3 marks nodes with edges on both sides, which get no preference.
    private void sortBySidePreference(LayoutGraph graph,
                                      ChainList[] layers,
                                      int[] ranks) {
        boolean probe = Config.probe;
        int[] preferences = new int[ranks.length];
        NodeCursor cursor = graph.nodes();
        while (cursor.ok()) {
            Node3 node = cursor.node();
            // side collects the node's preference: the first left or right edge sets it, and an
            // edge on the opposite side turns it into -3 and ends the scan.
            int side = 0;
            EdgeCursor edges = node.edges();
            while (edges.ok()) {
                if (side <= -3) {
                    break;
                }
                Edge edge = edges.edge();
                // Each edge is judged by the side seen from this node: forward when it leaves the
                // node, backward when it arrives.
                byte edgeSide = edge.source() == node
                    ? forwardSide[edge.index()] : backwardSide[edge.index()];
                if (edgeSide == SIDE_LEFT) {
                    side = side == SIDE_RIGHT ? -3 : SIDE_LEFT;
                } else if (edgeSide == SIDE_RIGHT) {
                    side = side == SIDE_LEFT ? -3 : SIDE_RIGHT;
                }
                edges.next();
                if (probe) {
                    break;
                }
            }
            // Mixed nodes are stored as 0, the same as nodes without a preference.
            preferences[node.index()] = side < -1 ? 0 : side;
            cursor.next();
            if (probe) {
                break;
            }
        }
        SidePreferenceComparator comparator = new SidePreferenceComparator(this, preferences);
        for (int i = 0; i < layers.length; i++) {
            sortLayer(layers[i], ranks, comparator);
            if (probe) {
                break;
            }
        }
    }

    boolean assignGroups(Graph graph,
                        ChainList[] layers,
                        ElementLookup annotation) {
        boolean probe = Config.probe;
        int[] lanes = new int[graph.nodeCount()];
        for (int i = 0; i < lanes.length; i++) {
            // Every node starts without a lane.
            lanes[i] = -1;
            if (probe) {
                break;
            }
        }

        int found = 0;
        int maxLane = -1;
        for (int index = 0; index < layers.length; index++) {
            ChainList layer = layers[index];
            for (ListCell cell = layer.firstCell(); cell != null; cell = cell.next()) {
                Node3 node = (Node3) cell.info();
                LaneDescriptor descriptor = annotation.getNodeData(node).laneDescriptor();
                if (descriptor != null) {
                    found++;
                    int lane = descriptor.laneIndex();
                    lanes[node.index()] = lane;
                    maxLane = Math.max(maxLane, lane);
                }
            }
            if (probe) {
                break;
            }
        }

        // Lanes are used only if some node has one and the highest lane index is above 0; a graph
        // whose lanes are all 0 is treated as having none.
        if (found > 0 && maxLane > 0) {
            this.groupOf = lanes;
            this.groupCount = new int[layers.length];
            for (int i = 0; i < groupCount.length; i++) {
                // Every layer gets the global highest lane index rather than its own.
                groupCount[i] = maxLane;
                if (probe) {
                    break;
                }
            }
            if (layoutContext != null && layoutContext.isEnabled()) {
                layoutContext.registerLanes(layers, lanes, groupCount);
            }
            return true;
        }
        this.groupOf = null;
        this.groupCount = null;
        return false;
    }

    /**
     * Builds an order for all layers from a depth-first search. With a
     * random source, the start node and the edge order are random too.
     */
    void orderByDfs(Graph graph,
                    ChainList[] layers,
                    int[] ranks,
                    SeededRandom rng) {
        boolean probe = Config.probe;
        Node3 start = null;
        // cells and layerNumbers are indexed by node; layer numbers start at 1, so 0 means the
        // node lies in no layer.
        ListCell[] cells = new ListCell[graph.nodeCount()];
        int[] layerNumbers = new int[graph.nodeCount()];
        for (int layerIndex = 0; layerIndex < layers.length; layerIndex++) {
            ChainList layer = layers[layerIndex];
            // The default start is the first node of the first layer.
            if (start == null) {
                start = (Node3) layer.first();
            }
            for (ListCell cell = layer.firstCell(); cell != null; cell = cell.next()) {
                Node3 node = (Node3) cell.info();
                cells[node.index()] = cell;
                layerNumbers[node.index()] = layerIndex + 1;
            }
            if (probe) {
                break;
            }
        }
        // With a random source the start is the node at a random cursor position, node keys and
        // edge lists are shuffled, and ranks are zeroed before the search rebuilds the layers.
        if (rng != null) {
            int pick = rng.nextInt(graph.nodeCount());
            NodeCursor cursor = graph.nodes();
            while (cursor.ok()) {
                if (pick == 0) {
                    start = cursor.node();
                    break;
                }
                cursor.next();
                pick--;
            }
            randomize(graph, rng);
            Arrays.fill(ranks, 0);
        }
        graph.sortEdges(new EdgeSideComparator(backwardSide), new EdgeSideComparator(forwardSide));

        // LayerDfs receives the cell and layer-number maps built above, and the search ignores
        // edge direction.
        DepthFirstSearch search = new LayerDfs(this, cells, layerNumbers, layers);
        search.setDirectedMode(false);
        search.setLookFurtherMode(true);
        search.start(graph, start);
        // Ranks are then re-derived: sortLayer writes them itself for layering or lanes, otherwise
        // assignIndices numbers the lists in the order the search left them.
        if (layering != null) {
            Comparator comparator = layering.createComparator(graph, layers, ranks);
            for (int i = 0; i < layers.length; i++) {
                sortLayer(layers[i], ranks, comparator);
            }
            return;
        }
        if (groupComparator != null) {
            for (int i = 0; i < layers.length; i++) {
                sortLayer(layers[i], ranks, groupComparator);
            }
            return;
        }
        for (int i = 0; i < layers.length; i++) {
            assignIndices(layers[i], ranks);
            if (probe) {
                break;
            }
        }
    }

    // Runs sweeps from alternating start areas until two of them get worse
    // or six bring no change; keeps the best order found.
    private int minimizeCrossings(SeededRandom rng) {
        boolean probe = Config.probe;
        // Gives a pending cancellation the chance to stop the run before any trial.
        Cancellation.check();
        boolean improved = false;
        int best = Integer.MAX_VALUE;
        int last = Integer.MAX_VALUE;
        int[] saved = new int[indexOf.length];
        // Trials alternate between the two start areas of runTrial, beginning with a random one.
        int variant = rng.nextInt(2);
        int unchanged = 0;
        int worse = 0;
        // Improvements never reset the counters, so the loop ends on the second worse or the sixth
        // equal result overall, or at once on a zero count.
        while (worse < 2 && unchanged < 6 && best > 0) {
            last = runTrial(variant, rng);
            if (last < best) {
                best = last;
                improved = true;
                copyOrder(indexOf, saved);
            } else if (last > best) {
                worse++;
            } else {
                unchanged++;
            }
            variant = (variant + 1) % 2;
            if (probe) {
                break;
            }
        }
        if (!improved) {
            return best;
        }
        // If the last trial was worse than the best, the best order is restored; after a tie the
        // current order already has the best count and stays. Example: counts 10, 8, 8, 9, 12 stop
        // on the second worse result and restore the order saved after the second trial.
        if (last > best) {
            restoreOrder(saved);
        }
        return best;
    }

    private void applyNodeComparators(ChainList layer,
                                    Comparator lower,
                                    Comparator upper) {
        boolean probe = Config.probe;
        if (lower != null || upper != null) {
            ListCell cell = layer.firstCell();
            while (cell != null) {
                Node3 node = (Node3) cell.info();
                if (lower != null) {
                    node.sortInEdges(lower);
                }
                if (upper != null) {
                    node.sortOutEdges(upper);
                }
                cell = cell.next();
                if (probe) {
                    break;
                }
            }
        }
    }

    private void applyGraphComparators(Graph graph,
                                        Comparator lower,
                                        Comparator upper) {
        if (lower != null || upper != null) {
            graph.sortEdges(
                lower, upper);
        }
    }

    // Places the layers outward from a start layer chosen by the variant
    // and returns the resulting number of crossings.
    private int runTrial(int variant,
                        Random random) {
        boolean probe = Config.probe;
        int startLayer = 0;
        // Example with 6 layers: variant 0 gives a start layer of 0 to 2 and variant 1 a start
        // layer of 3 to 5.
        if (variant == 0) {
            startLayer = random.nextInt(layers.length) / 2;
        } else if (variant == 1) {
            startLayer = (layers.length + random.nextInt(layers.length)) / 2;
        } else if (variant == 2) {
            startLayer = random.nextInt(layers.length);
        }
        // The start layer keeps its order; layers before it are placed against their successor,
        // walking to the front, and layers after it against their predecessor.
        layoutContext.startSweep(startLayer);
        for (int i = startLayer - 1; i >= 0; i--) {
            placeBackward(layers, i, indexOf);
            if (probe) {
                break;
            }
        }
        for (int i = startLayer + 1; i < layers.length; i++) {
            placeForward(layers, i, indexOf);
            if (probe) {
                break;
            }
        }
        // Swap passes run only when enabled and when the layout context is either off or in
        // compact mode; the same test guards the local passes in placeForward and placeBackward.
        if (sweepEnabled && (!layoutContext.isEnabled() || compactMode)) {
            optimizeAll(indexOf);
        }
        return totalCrossings();
    }

    // Orders a layer by the barycenter or median of its neighbours in the
    // layer before it.
    void placeForward(ChainList[] layers,
                            int layerIdx,
                            int[] ranks) {
        boolean probe = Config.probe;
        ChainList previous = layers[layerIdx - 1];
        ChainList current = layers[layerIdx];
        int size = previous.size();
        int size1 = current.size();
        // max starts at 1, so the layering scale below divides by at least 1.
        float max = 1.0F;
        for (ListCell cell = current.firstCell(); cell != null; cell = cell.next()) {
            Node3 node = (Node3) cell.info();
            int nodeId = node.index();
            switch (mode) {
                case MODE_DEFAULT:
                    positions[nodeId] = barycenter(node, size1, false, size, ranks);
                    break;
                case MODE_ALTERNATE:
                    positions[nodeId] = medianPosition(node, size1, false, size, ranks);
                    break;
                default:
                    break;
            }
            // A small share of the current rank breaks ties between equal keys in favour of the
            // current order; with 5 nodes in the previous layer, rank 3 adds 3 / 1000 = 0.003.
            positions[nodeId] += (float) ranks[nodeId] / (size * 200);
            if (groupOf != null) {
                int lane = groupOf[nodeId];
                // Lanes move keys into bands: a lane node gains (lane + 1) * (size + 1) * 2, so
                // with 4 nodes in the previous layer lane 0 adds 10 and lane 1 adds 20, while a
                // node without a lane is stretched by 2 * (groupCount + 1) across all bands.
                if (lane < 0) {
                    positions[nodeId] = 2.0F * positions[nodeId] * (groupCount[layerIdx] + 1);
                } else {
                    positions[nodeId] += (float) ((lane + 1) * ((size + 1) * 2));
                }
            }
            if (max < positions[nodeId]) {
                max = positions[nodeId];
            }
            if (probe) {
                break;
            }
        }
        // With a layering strategy each key is divided by the largest key of the layer and mapped
        // into the node's own range.
        if (layering != null) {
            for (ListCell cell = current.firstCell(); cell != null; cell = cell.next()) {
                int nodeId = ((Node3) cell.info()).index();
                positions[nodeId] = positions[nodeId] / max * scaleFactor[nodeId] + offsetValue[nodeId];
            }
        }
        // An enabled layout context receives the layer, its keys and its ranks through adjustLayer
        // instead of the plain sort, which would also rewrite the ranks.
        if (layoutContext.isEnabled()) {
            layoutContext.adjustLayer(current, layerIdx, positions, ranks, true);
        } else {
            sortLayer(current, ranks, valueComparator);
        }
        if (sweepEnabled && (!layoutContext.isEnabled() || compactMode)) {
            // Local swaps here check in-edges only, the edges toward the layer just used for
            // placement; afterwards that previous layer's out-edges are re-sorted with lowerB.
            applyNodeComparators(current, upperA, null);
            optimizeLayer(current, true, false, ranks);
            applyNodeComparators(previous, null, lowerB);
        }
    }

    // Orders a layer by the barycenter or median of its neighbours in the
    // layer after it.
    void placeBackward(ChainList[] layers,
                                int layerIdx,
                                int[] ranks) {
        boolean probe = Config.probe;
        // Mirror of placeForward: keys come from out-edges into the next layer, swaps check
        // out-edges only, and the next layer's in-edges are re-sorted with lowerA.
        ChainList next = layers[layerIdx + 1];
        ChainList current = layers[layerIdx];
        int size = next.size();
        int size1 = current.size();
        float max = 1.0F;
        for (ListCell cell = current.firstCell(); cell != null; cell = cell.next()) {
            Node3 node = (Node3) cell.info();
            int nodeId = node.index();
            switch (mode) {
                case MODE_DEFAULT:
                    positions[nodeId] = barycenter(node, size1, true, size, ranks);
                    break;
                case MODE_ALTERNATE:
                    positions[nodeId] = medianPosition(node, size1, true, size, ranks);
                    break;
                default:
                    break;
            }
            positions[nodeId] += (float) ranks[nodeId] / (size * 200);
            if (groupOf != null) {
                int lane = groupOf[nodeId];
                if (lane < 0) {
                    positions[nodeId] = 2.0F * positions[nodeId] * (groupCount[layerIdx] + 1);
                } else {
                    positions[nodeId] += (float) ((lane + 1) * ((size + 1) * 2));
                }
            }
            if (max < positions[nodeId]) {
                max = positions[nodeId];
            }
            if (probe) {
                break;
            }
        }
        if (layering != null) {
            for (ListCell cell = current.firstCell(); cell != null; cell = cell.next()) {
                int nodeId = ((Node3) cell.info()).index();
                positions[nodeId] = positions[nodeId] / max * scaleFactor[nodeId] + offsetValue[nodeId];
            }
        }
        if (layoutContext.isEnabled()) {
            layoutContext.adjustLayer(current, layerIdx, positions, ranks, false);
        } else {
            sortLayer(current, ranks, valueComparator);
        }
        if (sweepEnabled && (!layoutContext.isEnabled() || compactMode)) {
            applyNodeComparators(current, null, upperB);
            optimizeLayer(current, false, true, ranks);
            applyNodeComparators(next, lowerA, null);
        }
    }

    // Weighted median of the neighbour ranks, shifted slightly by the
    // edge sides and weights.
    private float medianPosition(Node3 node,
                                            int layerSize,
                                            boolean upward,
                                            int otherSize,
                                            int[] ranks) {
        boolean probe = Config.probe;
        int count = 0;
        // Upward reads out-edge targets with backward sides; downward reads in-edge sources,
        // replacing a dummy source by the dummy's partner, with forward sides. A left side shifts
        // a value by -0.3, a right side by +0.3, and the weight adds weight * 0.01.
        if (upward) {
            for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                float value = ranks[edge.target().index()];
                if (backwardSide != null) {
                    int id = edge.index();
                    switch (backwardSide[id]) {
                        case SIDE_LEFT:
                            value -= 0.3F;
                            break;
                        case SIDE_RIGHT:
                            value += 0.3F;
                            break;
                        default:
                            break;
                    }
                    value += backwardWeight[id] * 0.01F;
                }
                scratch[count] = value;
                count++;
                if (probe) {
                    break;
                }
            }
        } else {
            for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                int sourceId = edge.source().index();
                float value;
                if (layerOf[sourceId] < 0) {
                    value = ranks[(edge.nextOutEdge() == null
                        ? edge.prevOutEdge().target() : edge.nextOutEdge().target()).index()];
                } else {
                    value = ranks[sourceId];
                }
                if (forwardSide != null) {
                    int id = edge.index();
                    switch (forwardSide[id]) {
                        case SIDE_LEFT:
                            value -= 0.3F;
                            break;
                        case SIDE_RIGHT:
                            value += 0.3F;
                            break;
                        default:
                            break;
                    }
                    value += forwardWeight[id] * 0.01F;
                }
                scratch[count] = value;
                count++;
                if (probe) {
                    break;
                }
            }
        }
        // No neighbours: the node's own rank is scaled onto the other layer, e.g. rank 2 in a
        // layer of 5 with 9 nodes opposite gives 8 * 2 / 4 = 4.
        if (count == 0) {
            return (float) ((otherSize - 1) * ranks[node.index()]) / (layerSize - 1);
        }
        // Only the first count slots hold this node's values.
        Arrays.sort(scratch, 0, count);
        int middle = count >> 1;
        if (count % 2 == 1) {
            return scratch[middle];
        }
        // Two values give their mean.
        if (count == 2) {
            return (scratch[0] + scratch[1]) * 0.5F;
        }
        // For an even count above two, the two middle values are weighted by the spread of the
        // opposite half, so the result leans toward the tighter half: values 0, 1, 3, 10 give left
        // 1, right 7 and (1 * 7 + 3 * 1) / 8 = 1.25.
        float left = scratch[middle - 1] - scratch[0];
        float right = scratch[count - 1] - scratch[middle];
        // Both halves flat: plain mean of the middle pair, which also avoids a zero divisor.
        if (left == 0.0F && right == 0.0F) {
            return (scratch[middle - 1] + scratch[middle]) * 0.5F;
        }
        return (scratch[middle - 1] * right + scratch[middle] * left) / (left + right);
    }

    // Mean of the neighbour ranks, shifted slightly by the edge sides and
    // weights; self-loop dummies count with the scaled rank of their partner.
    private float barycenter(Node3 node,
                                    int layerSize,
                                    boolean upward,
                                    int otherSize,
                                    int[] ranks) {
        boolean probe = Config.probe;
        float res = 0.0F;
        // Degree counts out-edges upward and in-edges downward; with none, the same scaled own
        // rank as in medianPosition is returned.
        int degree = upward ? node.outDegree() : node.inDegree();
        if (degree == 0) {
            return (float) ((otherSize - 1) * ranks[node.index()]) / (layerSize - 1);
        }
        if (upward) {
            for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                int targetId = edge.target().index();
                // For a dummy neighbour the partner's rank is scaled from this layer's size onto
                // the other layer's, and the partner edge's side and weight shifts are applied
                // with reversed sign.
                if (layerOf[targetId] < 0) {
                    Edge other = edge.nextInEdge() == null ? edge.prevInEdge() : edge.nextInEdge();
                    res += (float) ((otherSize - 1) * ranks[other.source().index()]) / (layerSize - 1);
                    if (forwardSide != null) {
                        int id = other.index();
                        switch (forwardSide[id]) {
                            case SIDE_LEFT:
                                res += 0.3F;
                                break;
                            case SIDE_RIGHT:
                                res -= 0.3F;
                                break;
                            default:
                                break;
                        }
                        res -= forwardWeight[id] * 0.01F;
                    }
                } else {
                    // A normal neighbour adds its rank, 0.3 less for a left side, 0.3 more for a
                    // right side, plus weight * 0.01.
                    res += (float) ranks[targetId];
                    if (backwardSide != null) {
                        int id = edge.index();
                        switch (backwardSide[id]) {
                            case SIDE_LEFT:
                                res -= 0.3F;
                                break;
                            case SIDE_RIGHT:
                                res += 0.3F;
                                break;
                            default:
                                break;
                        }
                        res += backwardWeight[id] * 0.01F;
                    }
                }
                if (probe) {
                    break;
                }
            }
            // Example: neighbours at ranks 1 and 4 with no sides or weights give (1 + 4) / 2 =
            // 2.5.
            res /= (float) degree;
            return res;
        }
        // Downward mirror: in-edge sources, dummy partners reached through the dummy's other
        // out-edge, and the side arrays swapped.
        for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
            int sourceId = edge.source().index();
            if (layerOf[sourceId] < 0) {
                Edge other = edge.nextOutEdge() == null ? edge.prevOutEdge() : edge.nextOutEdge();
                res += (float) ((otherSize - 1) * ranks[other.target().index()]) / (layerSize - 1);
                if (backwardSide != null) {
                    int id = other.index();
                    switch (backwardSide[id]) {
                        case SIDE_LEFT:
                            res += 0.3F;
                            break;
                        case SIDE_RIGHT:
                            res -= 0.3F;
                            break;
                        default:
                            break;
                    }
                    res -= backwardWeight[id] * 0.01F;
                }
            } else {
                res += (float) ranks[sourceId];
                if (forwardSide != null) {
                    int id = edge.index();
                    switch (forwardSide[id]) {
                        case SIDE_LEFT:
                            res -= 0.3F;
                            break;
                        case SIDE_RIGHT:
                            res += 0.3F;
                            break;
                        default:
                            break;
                    }
                    res += forwardWeight[id] * 0.01F;
                }
            }
            if (probe) {
                break;
            }
        }
        res /= (float) degree;
        return res;
    }

    private final void assignIndices(ChainList layer,
                            int[] positions) {
        boolean probe = Config.probe;
        int index = 0;
        ListCell cell = layer.firstCell();
        while (cell != null) {
            // Ranks become the plain list order 0, 1, 2 and so on.
            positions[((Node3) cell.info()).index()] = index++;
            cell = cell.next();
            if (probe) {
                break;
            }
        }
    }

    private final void copyOrder(int[] source,
                                 int[] destination) {
        // Copies exactly source.length entries, so the destination must be at least as long.
        System.arraycopy(source, 0, destination, 0, source.length);
    }

    private final void restoreOrder(int[] source) {
        boolean probe = Config.probe;
        // Ranks are copied back into indexOf and each layer list is rebuilt from them, so the
        // saved ranks must form 0 to size minus one within every layer.
        copyOrder(source, indexOf);
        for (int i = 0; i < layers.length; i++) {
            rebuildLayer(layers[i], indexOf);
            if (probe) {
                break;
            }
        }
    }

    // Puts the nodes of the layer into the order given by positions.
    private final void rebuildLayer(ChainList layer,
                                    int[] positions) {
        boolean probe = Config.probe;
        for (ListCell cell = layer.firstCell(); cell != null; cell = cell.next()) {
            Node3 node = (Node3) cell.info();
            // The first pass scatters the layer's nodes into nodeBuffer by rank; the second writes
            // them back into the cells in rank order.
            nodeBuffer[positions[node.index()]] = node;
            if (probe) {
                break;
            }
        }
        int index = 0;
        for (ListCell cell = layer.firstCell(); cell != null; cell = cell.next()) {
            cell.setInfo(nodeBuffer[index]);
            index++;
            if (probe) {
                break;
            }
        }
    }

    // Sorts the layer with the comparator and stores the new indices.
    private final void sortLayer(ChainList layer,
                                 int[] positions,
                                 Comparator comparator) {
        boolean probe = Config.probe;
        int index = 0;
        for (ListCell cell = layer.firstCell(); cell != null; cell = cell.next()) {
            nodeBuffer[index] = (Node3) cell.info();
            index++;
            if (probe) {
                break;
            }
        }
        // Only the first layer.size() slots are sorted, and the comparator sees nodes rather than
        // cells.
        NumberUtil.sort(nodeBuffer, 0, layer.size(), comparator);
        index = 0;
        for (ListCell cell = layer.firstCell(); cell != null; cell = cell.next()) {
            Node3 node = nodeBuffer[index];
            cell.setInfo(node);
            // Each node's new rank is its place after sorting.
            positions[node.index()] = index;
            index++;
            if (probe) {
                break;
            }
        }
    }

    /**
     * Gives code outside the instance the current float keys; null outside applySequence, since
     * the finally block clears it.
     */
    static float[] getPositions(CrossingReducer reducer) {
        return reducer.positions;
    }
}
