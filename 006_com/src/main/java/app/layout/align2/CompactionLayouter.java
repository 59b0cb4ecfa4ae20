/*
 * Assigns horizontal node coordinates for a layered drawing by running four alignment passes and
 * combining them. Each pass groups nodes into vertical chains along median in-edges
 * (propagateOffsets). It then places every chain as far left as its left neighbors allow
 * (applyOffsets with propagateExtent and propagateUpward) and stores one x per node in a row of
 * costs. Between passes the layers are mirrored and the edges reversed, so the same left-to-right,
 * top-down code yields the other three directions. The per-node tables are shared by all steps,
 * are reset by initNode before each pass and are released in clearState.
 */
package app.layout.align2;

import app.geom.Point2;
import app.layout.BendList;
import app.layout.LayoutGraph;
import app.linked.ChainList;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.DataFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CompactionLayouter extends AbstractOverheadPage {

    /**
     * Runs four passes in a fixed order: pass 0 on the input arrangement, pass 1 on mirrored
     * layers, then passes 2 and 3 with edges and layer order reversed, again plain and mirrored.
     * Each mirrorLayers or reorderLayers call is undone by a second call, and the x values of the
     * mirrored passes are negated back, so all four rows of costs share one coordinate frame
     * before centerNodes merges them.
     */
    protected void apply(ElementList[] aElementList, DataProvider aSpacingView) {
        LayoutGraph yLayoutGraph = graph;
        this.prepare(yLayoutGraph, aElementList);
        this.initialize((Graph) yLayoutGraph, aElementList);
        // Crossing marks are computed once, on the input orientation; initNode never clears
        // edgeMarks, so propagateOffsets sees the same marks in all four passes.
        CompactionLayouter.markCrossingEdges(aElementList, DataFactory.edgeMapOf(edgeMarks), store, order);
        this.initNode(yLayoutGraph, costs[0]);
        this.propagateOffsets(yLayoutGraph, aElementList);
        this.applyOffsets(yLayoutGraph, costs[0], aElementList);
        this.mirrorLayers(aElementList);
        this.initNode(yLayoutGraph, costs[1]);
        this.propagateOffsets(yLayoutGraph, aElementList);
        this.applyOffsets(yLayoutGraph, costs[1], aElementList);
        this.mirrorLayers(aElementList);
        // Pass 1 ran on layers whose end points had x mirrored to -x, so its coordinates are
        // negated to match the direction of pass 0.
        this.negate(costs[1]);
        // Reversing edges and layer order turns the top-down alignment into a bottom-up one for
        // the next two passes; the second call near the end restores the input.
        this.reorderLayers(aElementList);
        this.initNode(yLayoutGraph, costs[2]);
        this.propagateOffsets(yLayoutGraph, aElementList);
        this.applyOffsets(yLayoutGraph, costs[2], aElementList);
        this.mirrorLayers(aElementList);
        this.initNode(yLayoutGraph, costs[3]);
        this.propagateOffsets(yLayoutGraph, aElementList);
        this.applyOffsets(yLayoutGraph, costs[3], aElementList);
        this.mirrorLayers(aElementList);
        this.negate(costs[3]);
        this.reorderLayers(aElementList);
        this.centerNodes(yLayoutGraph);
    }

    /**
     * Flips the sign of every entry in place, mapping coordinates computed on mirrored layers back
     * to the normal left-to-right direction.
     */
    void negate(double[] aDouble) {
        boolean z = halt;

        for (int i = 0; i < aDouble.length; ++i) {
            aDouble[i] = -aDouble[i];
            if (z) {
                return;
            }
        }
    }

    /**
     * Reverses every layer and the in- and out-edge order of every node, and mirrors the edge ports
     * horizontally.
     */
    void mirrorLayers(ElementList[] aElementList) {
        boolean z = halt;

        int i = 0;
        while (i < aElementList.length) {
            aElementList[i].reverse();
            i++;
            if (z) {
                break;
            }
        }

        if (!z) {
            i = 0;
        }

        layers:
        for (; i < aElementList.length; i++) {
            // Positions, neighbor links and gaps are rebuilt from the reversed order, because
            // every later step reads these tables rather than the lists.
            int position = 0;
            Node3 previous = null;
            NodeCursor nodeCursor = aElementList[i].cursor();
            while (nodeCursor.valid()) {
                Node3 node = nodeCursor.node();
                int index = node.index();
                order[index] = position++;
                if (z) {
                    break layers;
                }

                if (previous != null) {
                    predecessor[index] = previous.index();
                } else {
                    predecessor[index] = -1;
                }

                successor[index] = -1;
                if (previous != null) {
                    successor[previous.index()] = index;
                    // Moves each gap to the node that is now on its left. For x, y, z reversed to
                    // z, y, x, visiting y sets extent[z] to the old extent[y] (gap y-z), and
                    // visiting x sets extent[y] to the old extent[x] (gap x-y). The new last node
                    // keeps a stale gap, which is only read for nodes that have a right neighbor.
                    extent[previous.index()] = extent[index];
                }

                previous = node;
                int count = node.inCount();
                inEdges:
                {
                    // Only nodes with at least two in-edges are reordered; the loop moves count -
                    // 1 edges, walking forward from the first, each placed relative to the
                    // original last in-edge.
                    if (count > 1) {
                        Edge last = node.lastIn();
                        Edge edge = node.firstIn();
                        while (count > 1) {
                            Edge moved = edge;
                            edge = edge.next();
                            graph.changeEdge(moved, moved.prev(), last, 1, 0);
                            count--;
                            if (z) {
                                break inEdges;
                            }
                        }
                    }

                    count = node.outCount();
                }

                outEdges:
                {
                    if (count > 1) {
                        Edge last = node.lastOut();
                        Edge edge = node.firstOut();
                        while (count > 1) {
                            Edge moved = edge;
                            edge = edge.prev();
                            graph.changeEdge(moved, last, moved.next(), 0, 1);
                            count--;
                            if (z) {
                                break outEdges;
                            }
                        }
                    }

                    nodeCursor.next();
                }

                if (z) {
                    break;
                }
            }

            if (z) {
                break;
            }
        }

        // Each end point's x is negated to follow the mirrored layers, while y is left unchanged.
        EdgeCursor edgeCursor = graph.edges();

        while (edgeCursor.valid()) {
            Edge edge = edgeCursor.edge();
            Point2 sourcePoint = graph.sourcePoint(edge);
            graph.setSourcePoint(edge, new Point2(-sourcePoint.x(), sourcePoint.y()));
            Point2 targetPoint = graph.targetPoint(edge);
            graph.setTargetPoint(edge, new Point2(-targetPoint.x(), targetPoint.y()));
            edgeCursor.next();
            if (z) {
                break;
            }
        }
    }

    /**
     * Reverses all edges, swapping their ports, and reverses the order of the layers.
     */
    void reorderLayers(ElementList[] aElementList) {
        boolean z = halt;
        EdgeCursor edgeCursor = graph.edges();

        while (edgeCursor.valid()) {
            Edge edge = edgeCursor.edge();
            // After reverseEdge the old source end is the target, so the two end points are
            // swapped to keep each one at the node it was attached to.
            graph.reverseEdge(edge);
            Point2 sourcePoint = graph.sourcePoint(edge);
            Point2 targetPoint = graph.targetPoint(edge);
            graph.setTargetPoint(edge, sourcePoint);
            graph.setSourcePoint(edge, targetPoint);
            edgeCursor.next();
            if (z) {
                break;
            }
        }

        // Filling the array from index 0 with pollLast reverses the layer order, so [A, B, C]
        // becomes [C, B, A].
        ChainList chainList = new ChainList(aElementList);

        for (int i = 0; i < aElementList.length; ++i) {
            aElementList[i] = (ElementList) chainList.pollLast();
            if (z) {
                break;
            }
        }

        // Edge lists are re-sorted with comparators over order now that every edge direction has
        // flipped.
        IndexedEdgeComparator comparator = new IndexedEdgeComparator(order, (byte) 6);
        IndexedEdgeComparator secondComparator = new IndexedEdgeComparator(order, (byte) 5);
        graph.setOrders(comparator, secondComparator);
    }

    /**
     * Allocates the per-node and per-edge tables, then records for every layer each node's
     * position, its left and right neighbors, its width and the gap to its right neighbor.
     */
    protected void initialize(Graph aGraph, ElementList[] aElementList) {
        boolean z = halt;
        int n = aGraph.nodeCount();
        int edgeCount = aGraph.edgeCount();

        order = new int[n];
        predecessor = new int[n];
        successor = new int[n];
        root = new int[n];
        chainNext = new int[n];
        group = new int[n];
        width = new double[n];
        extent = new double[n];
        costs = new double[4][n];
        minShift = new double[n];
        leftGap = new double[n];
        rightGap = new double[n];
        finished = new boolean[n];
        // edgeMarks is indexed by edge id; all other tables are indexed by node index.
        edgeMarks = new boolean[edgeCount];

        layers:
        for (int layer = 0; layer < aElementList.length; layer++) {
            int position = 0;
            Node3 previous = null;
            NodeCursor nodeCursor = aElementList[layer].cursor();
            while (nodeCursor.valid()) {
                Node3 node = nodeCursor.node();
                int index = node.index();
                order[index] = position++;
                if (z) {
                    break layers;
                }

                // -1 marks the first node of a layer; successor is set to -1 for every node and
                // overwritten once the next node in the layer is visited.
                if (previous != null) {
                    predecessor[index] = previous.index();
                } else {
                    predecessor[index] = -1;
                }

                successor[index] = -1;
                if (previous != null) {
                    successor[previous.index()] = index;
                    // A node's gap is stored only once its right neighbor is seen, so the last
                    // node of each layer keeps the 0.0 from allocation.
                    extent[previous.index()] = this.extentOf(previous);
                }

                width[index] = graph.widthOf(node);
                previous = node;
                nodeCursor.next();
                if (z) {
                    break layers;
                }
            }
        }

        // Edge lists are ordered with comparators over the positions just recorded;
        // propagateOffsets counts along the in-edge list to reach its median.
        aGraph.setOrders(new EdgeOrderComparator(order, true), new EdgeOrderComparator(order, false));
    }

    /**
     * Resets the alignment state before a pass: every node becomes a one-node chain (root and
     * chainNext point to itself) and its own group. Its x in the given row and its shift are unset
     * (Double.MAX_VALUE), it is unfinished and it has no port gaps.
     */
    protected void initNode(Graph aGraph, double[] aDouble) {
        boolean bl = halt;
        NodeCursor nodeCursor = aGraph.nodes();

        while (nodeCursor.valid()) {
            int i = nodeCursor.node().index();
            root[i] = i;
            chainNext[i] = i;
            aDouble[i] = Double.MAX_VALUE;
            group[i] = i;
            minShift[i] = Double.MAX_VALUE;
            finished[i] = false;
            rightGap[i] = 0.0;
            leftGap[i] = 0.0;
            nodeCursor.next();
            if (bl) {
                break;
            }
        }
    }

    /**
     * Marks the incoming edges of a layer whose source position lies outside the interval bounded by
     * the previous and the next pinned node.
     */
    public static void markCrossingEdges(ElementList[] aElementListArray, EdgeMap aEdgeMap, TypedStore aTypedStore, int[] aOrder) {
        boolean dummy = halt;
        int size = aElementListArray.length;

        // Only layers 2 through size - 2 are scanned, so with fewer than four layers nothing is
        // marked.
        for (int i = 2; i < size - 1; i++) {
            int previousPos = -1;
            int processedIndex = 0;
            int nodeIndex = 0;
            NodeCursor iNodeCursor = aElementListArray[i].cursor();
            NodeCursor nodeCursor = aElementListArray[i].cursor();
            while (nodeCursor.valid()) {
                Node3 node = nodeCursor.node();
                Node3 otherNode = null;
                boolean pinned = false;
                int inCount = node.inCount();
                if (dummy) {
                    return;
                }

                Object object = null;
                // A node is pinned when it has exactly one in-edge and both the node and that
                // in-neighbor have an object in the store.
                if (inCount == 1) {
                    otherNode = node.firstIn().neighbor();
                    object = aTypedStore.getObject(otherNode);
                    if (object != null && aTypedStore.getObject(node) != null) {
                        pinned = true;
                    }
                }

                // A segment of nodes ends at each pinned node and at the last node of the layer;
                // the out-edges of its nodes are then checked against the window from the previous
                // limit to this one.
                if (nodeIndex == aElementListArray[i].size() - 1 || pinned) {
                    int limit;
                    if (pinned) {
                        limit = aOrder[otherNode.index()];
                    } else {
                        // Without a pin the limit is the size of layer i - 1, one past its last
                        // position.
                        limit = aElementListArray[i - 1].size();
                    }

                    // iNodeCursor trails nodeCursor and catches up here, so each node of the layer
                    // is checked in exactly one segment.
                    while (processedIndex <= nodeIndex) {
                        EdgeCursor edgeCursor = iNodeCursor.node().outEdges();
                        while (edgeCursor.valid()) {
                            int position = aOrder[edgeCursor.edge().neighbor().index()];
                            // Example: with the previous limit 2 and a pinned in-neighbor at
                            // position 5, an edge whose neighbor sits at 1 or 6 is marked, one at
                            // 2 through 5 is not.
                            if (position < previousPos || position > limit) {
                                aEdgeMap.setBool(edgeCursor.edge(), true);
                            }

                            edgeCursor.next();
                            if (dummy) {
                                break;
                            }
                        }

                        iNodeCursor.next();
                        processedIndex++;
                        if (dummy) {
                            break;
                        }
                    }

                    // The next segment starts where this one ended, so neighboring windows share
                    // their boundary position.
                    previousPos = limit;
                }

                nodeIndex++;
                nodeCursor.next();
                if (dummy) {
                    break;
                }
            }

            if (dummy) {
                return;
            }
        }
    }

    /**
     * Aligns each node with one of its median upper neighbors, building the vertical chains.
     */
    public void propagateOffsets(LayoutGraph aLayoutGraph, ElementList[] aElementList) {
        boolean bl = halt;

        for (int i = 1; i < aElementList.length; ++i) {
            // lastOffset is the rightmost upper-layer position aligned to so far in this layer;
            // requiring each new alignment to lie further right keeps chains from crossing.
            int lastOffset = -1;
            for (ListCell listCell = aElementList[i].firstCell(); listCell != null; listCell = listCell.next()) {
                Node3 classRect = (Node3) listCell.value();
                int nodeIdx = classRect.index();
                int numInEdges = classRect.inCount();
                if (bl) {
                    return;
                }

                median:
                if (numInEdges != 0) {
                    // For d in-edges the 1-based median indices are floor((d+1)/2) and
                    // ceil((d+1)/2). d = 3 gives 2 and 2, a single candidate, while d = 4 gives 2
                    // and 3, tried left to right until one aligns.
                    int lowerMedian = (int) Math.floor((double) (numInEdges + 1) / 2.0);
                    int upperMedian = (int) Math.ceil((double) (numInEdges + 1) / 2.0);
                    int k = 1;
                    Edge currentEdge = classRect.firstIn();

                    while (k < lowerMedian) {
                        ++k;
                        currentEdge = currentEdge.next();
                        if (bl) {
                            break median;
                        }
                    }

                    boolean aligned = false;
                    while (k <= upperMedian) {
                        if (aligned) {
                            break;
                        }

                        BendList edgeBendList = graph.layoutOf(currentEdge);
                        int neighborIdx = currentEdge.neighbor().index();
                        // The node must still be unaligned (its chain is only itself) and the edge
                        // must not be marked as crossing.
                        if (chainNext[nodeIdx] == classRect.index() && !edgeMarks[currentEdge.id()]) {
                            if (lastOffset < order[neighborIdx]) {
                                lastOffset = order[neighborIdx];
                                // Appends the node to the bottom of the neighbor's chain: the
                                // neighbor points down to it, and it takes the neighbor's root and
                                // points back to it, keeping the chain a cycle. The neighbor
                                // cannot already point to another node of this layer, since
                                // lastOffset rules out reusing its position.
                                chainNext[neighborIdx] = classRect.index();
                                root[nodeIdx] = root[neighborIdx];
                                chainNext[nodeIdx] = root[nodeIdx];
                                aligned = true;
                                // Stores the x offsets of both edge ends, so that propagateExtent
                                // places the node where its x plus the target offset equals the
                                // neighbor's x plus the source offset, making the edge vertical.
                                rightGap[neighborIdx] = edgeBendList.sourceOffset().x();
                                leftGap[nodeIdx] = edgeBendList.targetOffset().x();
                            }
                        }

                        currentEdge = currentEdge.next();
                        ++k;
                        if (bl) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Computes one pass's x coordinates from the chains. It first places every unplaced chain
     * root, then computes group shifts starting from the first node of each layer, and finally
     * adds the shift found for each node's root.
     */
    protected void applyOffsets(LayoutGraph aLayoutGraph, double[] aDouble, ElementList[] aElementList) {
        boolean bl = halt;

        int capacity;
        int i;
        for (i = aElementList.length - 1; i >= 0; --i) {
            ListCell listCell = aElementList[i].firstCell();

            while (listCell != null) {
                capacity = ((Node3) listCell.value()).index();
                if (bl) {
                    break;
                }

                // Only roots are placed directly, since propagateExtent positions their whole
                // chain; the MAX_VALUE check skips roots already placed as a left dependency of an
                // earlier chain.
                if (root[capacity] == capacity && aDouble[capacity] == Double.MAX_VALUE) {
                    propagateExtent(capacity, aDouble);
                }

                listCell = listCell.next();

                if (bl) {
                    break;
                }
            }
        }

        i = 0;

        while (i < aElementList.length) {
            NodeCursor nc = aElementList[i].cursor();
            if (bl) {
                break;
            }

            if (nc.valid()) {
                // Only the first node of each layer starts a shift computation, and only if its
                // root's group is that node and it has not been reached yet.
                int nodeIndex = aElementList[i].cursor().node().index();
                if (group[root[nodeIndex]] == nodeIndex && !finished[nodeIndex]) {
                    finished[nodeIndex] = true;
                    propagateUpward(nodeIndex, aDouble);
                }
            }

            i++;
            if (bl) {
                break;
            }
        }

        NodeCursor nc;
        for (nc = aLayoutGraph.nodes(); nc.valid(); nc.next()) {
            capacity = nc.node().index();
            // A shift still at MAX_VALUE means none was found for that root, so the node keeps its
            // unshifted x.
            double delta = minShift[root[capacity]];

            if (delta < Double.MAX_VALUE) {
                aDouble[capacity] += delta;
            }

            if (bl) {
                break;
            }
        }
    }

    /**
     * Places the chain rooted at the given node, placing the roots of the left neighbors first.
     * Uses an explicit stack of frames instead of recursion.
     */
    private void propagateExtent(int node, double[] xCoords) {
        boolean bl = halt;
        List stack = new ArrayList<>(50);
        stack.add(new TraceFrame(node));
        while (!stack.isEmpty()) {
            TraceFrame traceFrame = (TraceFrame) stack.get(stack.size() - 1);
            // The cases fall through deliberately: a frame runs its states in sequence and stops
            // only when it pushes a frame for a left neighbor's chain, resuming in state 3 once
            // that frame is popped.
            switch (traceFrame.state) {
                case 0:
                    // Setting x to 0 at once also marks the root as started, so the MAX_VALUE test
                    // in state 2 does not push it again.
                    xCoords[traceFrame.node] = 0.0;
                    traceFrame.accumulated = 0.0;
                    traceFrame.first = true;
                    traceFrame.cursor = traceFrame.node;
                    traceFrame.state = 1;
                case 1:
                    if (traceFrame.cursor != traceFrame.node) {
                        // accumulated is the current member's x relative to the root: each step
                        // down the chain adds the upper node's rightGap and subtracts this node's
                        // leftGap.
                        traceFrame.accumulated -= leftGap[traceFrame.cursor];
                    }
                    // Members at position 0 have no left neighbor and impose no constraint.
                    if (order[traceFrame.cursor] > 0) {
                        traceFrame.state = 2;
                    } else {
                        traceFrame.state = 4;
                        continue;
                    }
                case 2:
                    traceFrame.parent = predecessor[traceFrame.cursor];
                    traceFrame.parentRoot = root[traceFrame.parent];
                    traceFrame.state = 3;
                    if (xCoords[traceFrame.parentRoot] == Double.MAX_VALUE) {
                        stack.add(new TraceFrame(traceFrame.parentRoot));
                        continue;
                    }
                case 3: {
                    int r = traceFrame.parentRoot;
                    int v = traceFrame.node;
                    int u = traceFrame.parent;
                    // A chain still in its own group joins the group of the first left neighbor's
                    // chain it meets; constraints from other groups are skipped here and settled
                    // by the shift step.
                    if (group[v] == v) {
                        group[v] = group[r];
                    }
                    if (group[v] == group[r]) {
                        // Smallest root x that keeps this member clear of its left neighbor u: u's
                        // x plus half of both widths plus u's gap, minus the member's offset from
                        // the root. For x[u] = 10, widths 20 and 30, extent[u] = 5 and accumulated
                        // = 4 this gives 10 + 25 + 5 - 4 = 36.
                        double distance = xCoords[u] + 0.5 * (width[u] + width[traceFrame.cursor]) + extent[u] - traceFrame.accumulated;
                        // The first constraint replaces the placeholder 0; later ones can only
                        // move the root further right.
                        if (traceFrame.first) {
                            xCoords[v] = distance;
                            traceFrame.first = false;
                            if (bl) {
                                xCoords[v] = Math.max(xCoords[v], distance);
                            }
                        } else {
                            xCoords[v] = Math.max(xCoords[v], distance);
                        }
                    }
                    traceFrame.state = 4;
                }
                case 4:
                    traceFrame.accumulated += rightGap[traceFrame.cursor];
                    traceFrame.cursor = chainNext[traceFrame.cursor];
                    if (traceFrame.cursor != traceFrame.node) {
                        traceFrame.state = 1;
                        continue;
                    }
                    traceFrame.state = 5;
                case 5: {
                    int location = traceFrame.node;
                    double offset = 0.0;
                    int k = location;
                    // Every chain member gets the root's x plus its offset, built with the same
                    // gap rule as states 1 and 4.
                    do {
                        if (k != location) {
                            offset -= leftGap[k];
                        }
                        xCoords[k] = xCoords[location] + offset;
                        offset += rightGap[k];
                        k = chainNext[k];
                    } while (k != location);
                    traceFrame.state = -1;
                    stack.remove(stack.size() - 1);
                    if (bl) {
                        return;
                    }
                    break;
                }
                default:
                    stack.remove(stack.size() - 1);
            }
        }
    }

    /**
     * Computes the smallest shift between the group of the given chain and the groups to its right.
     */
    private void propagateUpward(int aIndexOfNode, double[] aDouble) {
        boolean z = halt;
        ArrayList arrayList = new ArrayList<>();
        arrayList.add(new PendingNode(aIndexOfNode));

        while (arrayList.size() > 0) {
            PendingNode pendingNode = (PendingNode) arrayList.get(arrayList.size() - 1);
            int current = pendingNode.current;
            int i = pendingNode.node;
            // The cursor advances before the member is processed, and the frame is popped once it
            // would wrap back to the root, so the last member is still handled.
            pendingNode.current = chainNext[current];

            if (pendingNode.current == i) {
                arrayList.remove(arrayList.size() - 1);
            }

            int successorIndex = successor[current];
            if (successorIndex < 0) {
                continue;
            }

            int successorGroup = group[root[successorIndex]];
            // A right neighbor in another group bounds how far this group may shift. For x[succ] =
            // 100, root x = 40, extent = 5 and widths 20 and 30, the room is 100 - 40 - 5 - 25 =
            // 30, plus the neighbor group's shift if known; the group keeps the smallest room.
            if (successorGroup != group[i]) {
                double shiftValue = aDouble[successorIndex]
                        - aDouble[i]
                        - extent[current]
                        - 0.5 * (width[current] + width[successorIndex]);

                if (minShift[successorGroup] != Double.MAX_VALUE) {
                    shiftValue += minShift[successorGroup];
                }

                minShift[group[i]] =
                        Math.min(minShift[group[i]], shiftValue);

                if (!z) {
                    continue;
                }
            }

            // A right neighbor in the same group has its chain visited next, at most once, because
            // finished is set before it is queued.
            int succRoot = root[successorIndex];
            if (finished[succRoot]) {
                continue;
            }

            finished[succRoot] = true;
            arrayList.add(new PendingNode(succRoot));
            if (z) {
                break;
            }
        }
    }

    /**
     * Sets each node's x to the mean of the two middle values of its four alignments, each taken
     * relative to that alignment's average.
     */
    protected void centerNodes(LayoutGraph aLayoutGraph) {
        boolean z = halt;
        double[] lvOffsets = new double[4];
        double[] averages = new double[4];
        NodeCursor it = aLayoutGraph.nodes();
        while (true) {
            if (it.valid()) {
                int nodeIdx = it.node().index();
                averages[0] += costs[0][nodeIdx];
                averages[1] += costs[1][nodeIdx];
                averages[2] += costs[2][nodeIdx];
                averages[3] += costs[3][nodeIdx];
                it.next();

                if (z) {
                    break;
                }
                continue;
            }

            // With no nodes the sums become 0 / 0, but the second loop then has no node to set.
            averages[0] /= (double) aLayoutGraph.countNodes();
            averages[1] /= (double) aLayoutGraph.countNodes();
            averages[2] /= (double) aLayoutGraph.countNodes();
            averages[3] /= (double) aLayoutGraph.countNodes();
            break;
        }

        NodeCursor nodeIt = aLayoutGraph.nodes();
        while (nodeIt.valid()) {
            Node3 currentNode = nodeIt.node();
            int idx = currentNode.index();
            Point2 point = aLayoutGraph.positionOf(currentNode);

            // Each pass is measured from its own mean, so passes that ended up at different
            // absolute positions remain comparable.
            lvOffsets[0] = costs[0][idx] - averages[0];
            lvOffsets[1] = costs[1][idx] - averages[1];
            lvOffsets[2] = costs[2][idx] - averages[2];
            lvOffsets[3] = costs[3][idx] - averages[3];

            // Sorting and averaging the middle two values discards the smallest and the largest:
            // offsets -3, 1, 4 and 10 give (1 + 4) / 2 = 2.5.
            Arrays.sort(lvOffsets);

            double xAvg = (lvOffsets[1] + lvOffsets[2]) / 2.0;

            // Only x changes; y keeps the node's layer position.
            aLayoutGraph.setPosition(
                    currentNode,
                    new Point2(xAvg, point.y())
            );

            nodeIt.next();
            if (z) {
                return;
            }
        }
    }

    /**
     * Drops all per-layout tables after the superclass's clearState; initialize reallocates them
     * on the next apply.
     */
    protected void clearState() {
        super.clearState();
        order = null;
        predecessor = null;
        width = null;
        extent = null;
        successor = null;
        edgeMarks = null;
        root = null;
        chainNext = null;
        costs = null;
        minShift = null;
        group = null;
        finished = null;
        rightGap = null;
        leftGap = null;
    }

    /**
     * Position of each node within its layer, counted from 0.
     */
    private int[] order;
    /**
     * Index of the left neighbor in the layer, or -1 for the first node.
     */
    private int[] predecessor;
    /**
     * Index of the right neighbor in the layer, or -1 for the last node.
     */
    private int[] successor;
    /**
     * Per edge id, the edges that propagateOffsets must not align along.
     */
    private boolean[] edgeMarks;
    /**
     * Top node of the vertical chain the node belongs to.
     */
    private int[] root;
    /**
     * Next node down the chain; the bottom member points back to the root, so every chain is a
     * cycle.
     */
    private int[] chainNext;
    /**
     * Four rows of x coordinates, one per pass, indexed by node.
     */
    private double[][] costs;
    /**
     * Smallest shift found, written per group and MAX_VALUE while none is known.
     */
    private double[] minShift;
    /**
     * Group of a chain, kept at its root; every node starts as its own group.
     */
    private int[] group;
    /**
     * Roots whose chains propagateUpward has already reached.
     */
    private boolean[] finished;
    /**
     * Edge-end offset at the node's upper edge in its chain, subtracted when moving down.
     */
    private double[] leftGap;
    /**
     * Edge-end offset at the node's lower edge in its chain, added when moving down.
     */
    private double[] rightGap;
    private double[] width;
    /**
     * Extra gap between a node and its right neighbor, kept on the left node.
     */
    private double[] extent;
}
