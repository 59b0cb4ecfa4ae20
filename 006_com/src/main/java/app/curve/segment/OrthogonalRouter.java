package app.curve.segment;

import app.layout.BooleanData;
import app.layout.LayoutGraph;
import app.linked.ChainList;
import app.linked.Edge;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.NodeCursor;
import graph.transform.NumberUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A {@code Router} that orders the links at each side of the nodes of a
 * layered drawing, distributes their end points along the node sides and
 * places the end points of edges that were split by virtual nodes.
 */
public class OrthogonalRouter implements Router {
    /**
     * The NodeSpacing used in the current calculations.
     */
    private NodeSpacing nodeSpacing;

    /**
     * The PortProvider used in the current calculations.
     */
    private PortProvider portProvider;

    /**
     * Ratio of the margin to the gap between links. For example, 0.5 makes each margin half a gap.
     */
    private double defaultWeight = 0.5;

    /**
     * Sets the NodeSpacing for all following calculations. It is reset at the
     * start of each routing.
     * 
     * @param nspacing the node spacing.
     */
    void setNodeSpacing(NodeSpacing nspacing) {
        this.nodeSpacing = nspacing;
    }

    /**
     * Sets the PortProvider for all following calculations. It supplies the
     * port data of the nodes.
     * 
     * @param provider the port provider.
     */
    void setPortProvider(PortProvider provider) {
        this.portProvider = provider;
    }

    public void routeEdges(LayoutGraph graph, SegmentView segmentView,
            ElementLookup map, LayoutSink sink) {
        // setNodeSpacing and setPortProvider must be called before routing; both fields are
        // dereferenced without a null check.
        NodeSpacing nspacing0 = nodeSpacing;

        // initializing nodespacing
        nspacing0.reset();

        // counting nodes and links
        int nodeSpTmp = 0;
        int linkSpTmp = 0;

        // index of the first virtual node
        int spaceCount = 0;

        List upSpace = new ArrayList(64);

        NodeCursor aec = graph.nodeCursor();

        // Sum of node degrees. Each edge is counted at both of its ends.
        while (true) {
            if (!aec.hasNext()) {
                break;
            }

            NodeData nInfo1 = map.getNodeInfo(aec.node());

            linkSpTmp = linkSpTmp + nInfo1.degree();
            aec.next();
        }

        // Halved to get the number of edges. For example, 3 nodes with 2 edges give a degree sum
        // of 4, so 2 edges and room for 5 node slots.
        linkSpTmp = linkSpTmp / 2;
        // Leaves room for one virtual node per edge after the real nodes.
        nodeSpTmp = linkSpTmp + graph.nodeCount();

        // node lists
        int[] nodeLayer = new int[nodeSpTmp];
        int[] nodePosition = new int[nodeSpTmp];

        // split edges by virtual node
        Edge[] dupEdges = new Edge[linkSpTmp];

        // Virtual nodes are created after this point. index() - spaceCount is their slot in
        // dupEdges, which assumes their indices continue from the node count.
        spaceCount = graph.nodeCount();

        // * initialize node information *//
        // set cell-layer and cell-order for each cell in a layer

        int maxLayerDegree = 2;
        for (int i = 0; i < segmentView.size(); i++) {
            LayerInfo al = segmentView.get(i);

            int k = 0;

            ListCell nodeCell = al.nodes().firstNode();

            while (nodeCell != null) {
                NodeData nInfo;

                Node3 node0 = (Node3) nodeCell.value();

                // Runs exactly once per cell. nodeCell is advanced inside the body.
                do {
                    nodeLayer[node0.index()] = i;
                    nodePosition[node0.index()] = k;

                    nInfo = map.getNodeInfo(node0);

                    // virtual nodes

                    Edge ae1;
                    Node3 targetNode1;
                    ListCell linkCell;

                    if (nInfo.degree() > 0) {
                        linkCell = nInfo.edgeList();

                        while (linkCell != null) {
                            ae1 = (Edge) linkCell.value();

                            targetNode1 = ae1.from();

                            // A virtual node is created only at the source end, so each edge gets
                            // at most one.
                            if (targetNode1 == node0) {
                                targetNode1 = graph.createNode();

                                // virtual node for the edge
                                Mapping eInfo = map.getEdgeInfo(ae1);

                                upSpace.add(targetNode1);

                                if (eInfo.isSplit()) {
                                    /* add left split link */
                                    sink.linkStart(targetNode1, node0, ae1,
                                            false, true);

                                    sink.linkEnd(targetNode1, ae1.to(), ae1,
                                            false, true);

                                    int span = ae1.to().spanA();

                                    // maxLayerDegree sizes acid_array, so it must cover the
                                    // largest number of incoming or outgoing links at any node.
                                    maxLayerDegree = (maxLayerDegree < span) ? span
                                            : maxLayerDegree;
                                } else {
                                    /* add right link */
                                    sink.linkEnd(node0, targetNode1, ae1, true,
                                            false);

                                    sink.linkStart(ae1.to(), targetNode1, ae1,
                                            true, false);

                                    int span = ae1.to().spanB();

                                    maxLayerDegree = (maxLayerDegree < span) ? span
                                            : maxLayerDegree;
                                }

                                maxLayerDegree = (maxLayerDegree < 2) ? 2
                                        : maxLayerDegree;

                                // node position
                                nodePosition[targetNode1.index()] = -1;

                                // A negative layer marks a virtual node. The +1 keeps a node from
                                // layer 0 distinct from real layer 0, for example layer 0 gives
                                // -1.
                                nodeLayer[targetNode1.index()] = -(i + 1);

                                // Remembers which edge the virtual node split, for the end-point
                                // pass below.
                                dupEdges[targetNode1.index() - spaceCount] = ae1;
                            }

                            // next link of node
                            linkCell = linkCell.next();
                        }
                    }

                    // The fill loops below write into acid_array without a bounds check, so the
                    // capacity must cover both link lists of every node.
                    int degree = Math.max(node0.spanA(), node0.spanB());

                    maxLayerDegree = (maxLayerDegree < degree) ? degree
                            : maxLayerDegree;

                    // next node of layer
                    nodeCell = nodeCell.next();

                    k = k + 1;
                } while (false);
            }
        }

        // * ordering and positioning links *//
        /* the sort keys are used for ordering links */

        byte[] leftSideData = new byte[graph.edgeCount()];
        // Indexed by Edge.index(), so every edge index must be below edgeCount() taken here.
        byte[] rightSideData = new byte[graph.edgeCount()];

        int[] leftOrderData = new int[graph.edgeCount()];
        int[] rightOrderData = new int[graph.edgeCount()];

        SortKeys sortKey1 = SortKeys.create(graph, segmentView, map, nodeLayer,
                nodePosition, leftSideData, leftOrderData, rightSideData,
                rightOrderData, (byte) 1, (byte) 0);

        Comparator aec_left_src = sortKey1.orderComparator(true);
        Comparator aec_left_tgt = sortKey1.orderComparator(false);

        Comparator aec_left_side_src = sortKey1.sideComparator(true);
        Comparator aec_left_side_tgt = sortKey1.sideComparator(false);

        // second ordering
        SortKeys sortKey2 = SortKeys.create(nodeLayer, nodePosition,
                leftSideData, leftOrderData, rightSideData, rightOrderData,
                (byte) 3, (byte) 3);

        Comparator aec_right_side_src = sortKey2.sideComparator(true);
        Comparator aec_right_side_tgt = sortKey2.sideComparator(false);

        // Scratch buffer reused for every node. Only the first sectNumber1 entries are valid.
        Edge[] acid_array = new Edge[maxLayerDegree];

        ChainList aecId_acids = new ChainList();

        // pool of cells that are currently not used by aecId_acids
        ChainList freeCells = new ChainList();

        // looping layers for ordering and positioning
        for (int gridIndex = 0; gridIndex < segmentView.size(); gridIndex++) {
            LayerInfo al = segmentView.get(gridIndex);

            ListCell nodeCell = al.nodes().firstNode();

            while (nodeCell != null) {
                Node3 node0 = (Node3) nodeCell.value();

                // port data of the node, if any
                boolean doPortRouting = portProvider.hasPort(node0);

                PortData ports = null;

                if (doPortRouting) {
                    ports = portProvider.portFor(graph, node0);
                }

                byte ninfo = map.getNodeInfo(node0).kind();

                // Only nodes of these kinds get their links ordered and placed. All others are
                // skipped.
                if ((ninfo == 0) || (ninfo == 12) || (ninfo == 13)) {
                    DirectionalLayers sections = new DirectionalLayers(
                            graph.portsOf(node0));

                    Canvas nsec = sections.getNodeAt(0);
                    Canvas chsec = sections.getNode(1);
                    Canvas cashec = sections.getPort(3);

                    // incoming links
                    int sectNumber1 = 0;

                    Edge ae1 = node0.firstEdgeA();

                    while (true) {
                        if (ae1 == null) {
                            break;
                        }

                        acid_array[sectNumber1] = ae1;
                        sectNumber1 = sectNumber1 + 1;

                        ae1 = ae1.nextA();
                    }

                    if (sectNumber1 > 0) {
                        // The side sort runs second. The order from the first sort survives within
                        // a side only if sortRange keeps equal elements in place.
                        NumberUtil.sortRange(acid_array, 0, sectNumber1,
                                aec_left_tgt);

                        NumberUtil.sortRange(acid_array, 0, sectNumber1,
                                aec_left_side_tgt);

                        ListCell ac2 = aecId_acids.firstNode();

                        int acid_array_index = 0;

                        // copy the sorted links into the list
                        while (acid_array_index < sectNumber1) {
                            if (ac2 == null) {
                                if (freeCells.isEmpty()) {
                                    // The list is shorter than this node's link count, so a cell
                                    // is added, taken from the pool when one is free.
                                    ac2 = aecId_acids.addLastNode(null);
                                } else {
                                    ac2 = freeCells.firstNode();

                                    freeCells.unlinkNode(ac2);

                                    aecId_acids.linkLast(ac2);
                                }
                            }

                            ac2.setValue(acid_array[acid_array_index]);

                            acid_array_index = acid_array_index + 1;

                            ac2 = ac2.next();
                        }

                        // move surplus cells to the pool
                        while (ac2 != null) {
                            // After the copy the list must hold exactly sectNumber1 links, so
                            // leftover cells from a previous node go back to the pool.
                            ListCell tempNavc1 = ac2.next();

                            aecId_acids.unlinkNode(ac2);

                            freeCells.linkLast(ac2);

                            ac2 = tempNavc1;
                        }

                        // Unordered links are placed within their side runs first. Then the
                        // leading links without a side get a side.
                        sortSegments(aecId_acids, aec_right_side_src,
                                rightSideData, rightOrderData);

                        assignSides(sink, aecId_acids, aec_right_side_src,
                                rightSideData, rightOrderData, false);

                        int order = 0;

                        ac2 = aecId_acids.firstNode();

                        while (true) {
                            if (ac2 == null) {
                                break;
                            }

                            Edge ae2 = (Edge) ac2.value();

                            BooleanData de = map.getEdgeInfo(ae2).rightSide();

                            if ((de == null) || de.isNone() || de.isBlocked()) {
                                if ((de == null) || (!de.isFixed())) {
                                    nsec.addLink(ae2);
                                }

                                // The side is stored again after placement, so later nodes see the
                                // final side of this link.
                                rightSideData[ae2.index()] = 0;
                            } else if (de.isUp()) {
                                if (!de.isFixed()) {
                                    chsec.addLink(ae2);
                                }

                                rightSideData[ae2.index()] = 1;
                            } else if (de.isDown()) {
                                if (!de.isFixed()) {
                                    cashec.removeLink(ae2);
                                }

                                rightSideData[ae2.index()] = -1;
                            }

                            // Orders start at 1. An order of 0 is what sortSegments reads as "not
                            // yet ordered".
                            order = order + 1;

                            rightOrderData[ae2.index()] = order;

                            ac2 = ac2.next();
                        }
                    }

                    // The same three canvases are now taken for the outgoing links.
                    nsec = sections.getNodeAt(2);
                    chsec = sections.getPort(1);
                    cashec = sections.getNode(3);

                    // outgoing links
                    sectNumber1 = 0;

                    ae1 = node0.firstEdgeB();

                    while (true) {
                        if (ae1 == null) {
                            break;
                        }

                        acid_array[sectNumber1] = ae1;
                        sectNumber1 = sectNumber1 + 1;

                        ae1 = ae1.nextB();
                    }

                    if (sectNumber1 > 0) {
                        NumberUtil.sortRange(acid_array, 0, sectNumber1,
                                aec_left_src);

                        NumberUtil.sortRange(acid_array, 0, sectNumber1,
                                aec_left_side_src);

                        ListCell ac2 = aecId_acids.firstNode();

                        int acid_array_index = 0;

                        // copy the sorted links into the list
                        while (acid_array_index < sectNumber1) {
                            if (ac2 == null) {
                                if (freeCells.isEmpty()) {
                                    ac2 = aecId_acids.addLastNode(null);
                                } else {
                                    ac2 = freeCells.firstNode();

                                    freeCells.unlinkNode(ac2);

                                    aecId_acids.linkLast(ac2);
                                }
                            }

                            ac2.setValue(acid_array[acid_array_index]);

                            acid_array_index = acid_array_index + 1;

                            ac2 = ac2.next();
                        }

                        // move surplus cells to the pool
                        while (ac2 != null) {
                            ListCell tempNavc1 = ac2.next();

                            aecId_acids.unlinkNode(ac2);

                            freeCells.linkLast(ac2);

                            ac2 = tempNavc1;
                        }

                        sortSegments(aecId_acids, aec_right_side_tgt,
                                leftSideData, leftOrderData);

                        assignSides(sink, aecId_acids, aec_right_side_tgt,
                                leftSideData, leftOrderData, true);

                        int order = 0;

                        ac2 = aecId_acids.firstNode();

                        while (true) {
                            if (ac2 == null) {
                                break;
                            }

                            Edge ae2 = (Edge) ac2.value();

                            BooleanData de = map.getEdgeInfo(ae2).leftSide();

                            if ((de == null) || de.isNone() || de.isRightOnly()) {
                                if ((de == null) || (!de.isFixed())) {
                                    nsec.removeLink(ae2);
                                }

                                leftSideData[ae2.index()] = 0;
                            } else if (de.isUp()) {
                                if (!de.isFixed()) {
                                    chsec.addLink(ae2);
                                }

                                leftSideData[ae2.index()] = 1;
                            } else if (de.isDown()) {
                                if (!de.isFixed()) {
                                    cashec.removeLink(ae2);
                                }

                                leftSideData[ae2.index()] = -1;
                            }

                            order = order + 1;

                            leftOrderData[ae2.index()] = order;

                            ac2 = ac2.next();

                            order = order + 1;
                        }
                    }

                    // set the end points of the links at each side of the node

                    for (int rowIndex = 0; rowIndex < 4; rowIndex = rowIndex + 1) {
                        // One pass for each of the four sides of the node.
                        nsec = sections.getNode(rowIndex);
                        chsec = sections.getNodeAt(rowIndex);
                        cashec = sections.getPort(rowIndex);

                        // compute size
                        double width = sections.getWidth(rowIndex);

                        // Number of links at this side. Port segments add their own links below.
                        int length = nsec.getDepth() + chsec.getDepth()
                                + cashec.getDepth();

                        // add port segments to rows
                        Canvas left_seg = null;
                        Canvas center_seg = null;
                        Canvas right_seg = null;

                        if (ports != null) {
                            left_seg = ports.first(rowIndex);
                            center_seg = ports.second(rowIndex);
                            right_seg = ports.third(rowIndex);

                            length = length + left_seg.getDepth()
                                    + center_seg.getDepth() + right_seg.getDepth();
                        }

                        // Only configure the section if there are incident links
                        if (length > 0) {
                            // margin before the first and after the last link
                            double distance = computeSpacing(graph, map, node0,
                                    rowIndex, width, length);

                            // gap between neighbouring links
                            double point = computeOffset(graph, map, node0,
                                    rowIndex, width, length, distance);

                            // set new positions
                            nsec.setHeight(point);
                            chsec.setHeight(point);
                            cashec.setHeight(point);

                            if (ports != null) {
                                left_seg.setHeight(point);
                                left_seg.setWidth(distance);

                                center_seg.setHeight(point);
                                // Each width is chained from the one before, so these assignments
                                // must keep this order.
                                center_seg.setWidth(left_seg.getWidth());

                                nsec.setWidth(center_seg.getWidth());

                                right_seg.setHeight(point);
                                right_seg.setWidth(distance);

                                cashec.setWidth(right_seg.getWidth());
                            } else {
                                nsec.setWidth(distance);
                                cashec.setWidth(distance);
                            }

                            // re-route edges
                            adjustSegment(graph, nsec, node0);

                            // Takes the width of nsec, so it must follow the width assignment of
                            // nsec above.
                            chsec.setWidth(nsec.getWidth());

                            adjustSegment(graph, chsec, node0);

                            adjustSegment(graph, cashec, node0);
                        } // length > 0
                    } // for: Segments
                }

                nodeCell = nodeCell.next();
            } // while: nav
        }

        // * set end points of the split edges *//
        int i = 0;

        while (i < upSpace.size()) {
            Node3 splitNode0 = (Node3) upSpace.get(i);

            // The edge that this virtual node split, stored at its slot when the node was created.
            Edge edge4 = dupEdges[splitNode0.index() - spaceCount];

            // detach edge
            graph.detachEdge(edge4);

            Mapping eInfo0 = map.getEdgeInfo(edge4);

            // A virtual node with outgoing links takes its points from those links, otherwise from
            // its incoming links.
            if (splitNode0.spanB() > 0) {
                // upper edge
                Edge topEdge2 = splitNode0.firstEdgeB();

                // Lower edge
                Edge downEdge2 = splitNode0.lastEdgeB();

                Mapping topEdgeInfo2 = map.getEdgeInfo(topEdge2);

                Mapping downEdgeInfo2 = map.getEdgeInfo(downEdge2);

                // The link that meets the original source supplies the source point, the other
                // supplies the target point.
                if (topEdge2.to() == edge4.from()) {
                    // Compared by reference. setSide returns the updated mapping, which the next
                    // comparison uses.
                    if (topEdgeInfo2.rightSide() != eInfo0.leftSide()) {
                        eInfo0 = sink.setSide(edge4, true, topEdgeInfo2.rightSide());
                    }

                    if (downEdgeInfo2.rightSide() != eInfo0.rightSide()) {
                        eInfo0 = sink.setSide(edge4, false,
                                downEdgeInfo2.rightSide());
                    }

                    graph.setSourcePoint(edge4, graph.startOf(topEdge2));
                    graph.setTargetPoint(edge4, graph.startOf(downEdge2));
                } else {
                    if (downEdgeInfo2.rightSide() != eInfo0.leftSide()) {
                        eInfo0 = sink.setSide(edge4, true, downEdgeInfo2.rightSide());
                    }

                    if (topEdgeInfo2.rightSide() != eInfo0.rightSide()) {
                        eInfo0 = sink.setSide(edge4, false, topEdgeInfo2.rightSide());
                    }

                    graph.setSourcePoint(edge4, graph.startOf(downEdge2));
                    graph.setTargetPoint(edge4, graph.startOf(topEdge2));
                }
            } else {
                // upper edge
                Edge topEdge = splitNode0.firstEdgeA();

                // Lower edge
                Edge downEdge0 = splitNode0.lastEdgeA();

                Mapping topEdgeInfo = map.getEdgeInfo(topEdge);

                Mapping downEdgeInfo = map.getEdgeInfo(downEdge0);

                if (topEdge.from() == edge4.from()) {
                    if (topEdgeInfo.leftSide() != eInfo0.leftSide()) {
                        eInfo0 = sink.setSide(edge4, true, topEdgeInfo.leftSide());
                    }

                    if (downEdgeInfo.leftSide() != eInfo0.rightSide()) {
                        eInfo0 = sink.setSide(edge4, false, downEdgeInfo.leftSide());
                    }

                    graph.setSourcePoint(edge4, graph.endOf(topEdge));
                    graph.setTargetPoint(edge4, graph.endOf(downEdge0));
                } else {
                    if (downEdgeInfo.leftSide() != eInfo0.leftSide()) {
                        eInfo0 = sink.setSide(edge4, true, downEdgeInfo.leftSide());
                    }

                    if (topEdgeInfo.leftSide() != eInfo0.rightSide()) {
                        sink.setSide(edge4, false, topEdgeInfo.leftSide());
                    }

                    graph.setSourcePoint(edge4, graph.endOf(downEdge0));
                    graph.setTargetPoint(edge4, graph.endOf(topEdge));
                }
            }

            graph.attachEdge(edge4);

            i = i + 1;
        }

        // * finish virtual nodes *//
        for (int k = 0; k < upSpace.size(); k++) {
            // Virtual nodes are placed only after every split edge has its end points.
            graph.placeNode((Node3) upSpace.get(k));
        }

    } // end method

    /**
     * Computes the distance between the ends of a node side and the outermost
     * links at that side (default implementation). The distance is the weight
     * of the side times the gap between two neighbouring links.
     *
     * @param graph the layout graph.
     * @param map the element lookup.
     * @param nInfo the node.
     * @param side the referenced side of the node.
     * @param size the size of the available space.
     * @param count the number of links at the side.
     * @return the computed distance.
     */
    protected double computeSpacing(LayoutGraph graph, ElementLookup map,
            Node3 nInfo, int side, double size, int count) {
        double result;

        // Zero or one link sits in the middle of the side.
        if (count <= 1) {
            result = 0.5 * size;

            return result;
        }

        double avg = fetchWeight(graph, map, nInfo, side, size, count);

        // An infinite weight would give infinity / infinity, so the links are centred instead.
        if (avg == Double.POSITIVE_INFINITY) {
            result = 0.5 * size;
        } else {
            // The side is split into (count - 1) gaps plus two margins of weight * gap. For
            // example, size 10, count 3, weight 0.5 gives gap 10 / 3 = 3.333 and margin 1.667.
            return avg * (size / (((count - 1) + 2 * avg)));
        }

        return result;
    }

    /**
     * Computes the gap between two neighbouring links at a node side (default
     * implementation), so that the links fill the space between the two
     * margins.
     *
     * @param graph the layout graph.
     * @param map the element lookup.
     * @param nInfo the node.
     * @param side the referenced side of the node.
     * @param size the size of the available space.
     * @param count the number of links at the side.
     * @param offset the margin at both ends of the side.
     * @return the gap between two neighbouring links.
     */
    protected double computeOffset(LayoutGraph graph, ElementLookup map,
            Node3 nInfo, int side, double size, int count, double offset) {
        // a single link needs no gap
        if (count <= 1) {
            return 0.0;
        }

        // Fills the side so that margin + (count - 1) * gap + margin = size. For example, (10 - 2
        // * 1.667) / 2 = 3.333 gives links at 1.667, 5 and 8.333.
        return (size - 2 * offset) / (count - 1);
    }

    /**
     * Returns the weight assigned to the specified side of the node. If none
     * is assigned, the default weight is returned.
     *
     * @param graph the layout graph.
     * @param map the element lookup.
     * @param nInfo the node.
     * @param side the referenced side of the node.
     * @param size the size of the available space.
     * @param count the number of links at the side.
     * @return the weight to respect.
     */
    protected double fetchWeight(LayoutGraph graph, ElementLookup map,
            Node3 nInfo, int side, double size, int count) {
        NodeData cInf = map.getNodeInfo(nInfo);

        SizeData nSpc = cInf.sizeData();

        if (nSpc != null) {
            // Weight per side index, the same index used by the four rows in routeEdges.
            return nSpc.sizeAt(side);
        }

        return defaultWeight;
    }

    /**
     * Sets the end points at the given node of all links of the given canvas.
     *
     * @param graph the layout graph.
     * @param sect the canvas holding the links.
     * @param node the node the links are attached to.
     */
    private static final void adjustSegment(LayoutGraph graph, Canvas sect,
            Node3 node) {
        // An empty canvas sets no points.
        if (sect.getDepth() > 0) {
            ListCell ac2 = sect.getLinks().firstNode();

            while (true) {
                if (ac2 == null) {
                    break;
                }

                Edge ae1 = (Edge) ac2.value();

                double width = sect.getTop();

                double height = 0;

                // Which end is moved depends on whether the link leaves or enters this node.
                if (ae1.from() == node) { // link leaves the node
                    graph.setSourcePoint(ae1,
                            sect.transformPoint(width, height));
                } else { // link enters the node
                    graph.setTargetPoint(ae1,
                            sect.transformPoint(width, height));
                }

                ac2 = ac2.next();
            }
        }
    }

    /**
     * Maps the single-bit kinds 1, 2, 4 and 8 to the side indices 0, 2, 1 and 3. For example, 4
     * gives 1. Any other value, including combined bits, gives defaultSide.
     */
    static final int toSide(byte side, int defaultSide) {
        switch (side) {
        case 1:
            return 0;
        case 2:
            return 2;
        case 4:
            return 1;
        case 8:
            return 3;
        default:
            return defaultSide;
        }
    }

    static final int directionOf(BooleanData de, int def) {
        // A link without side data falls back to def.
        if (de == null) {
            return def;
        }

        return OrthogonalRouter.toSide(de.kind(), def);
    }

    /**
     * Within each run of links with the same side, moves the links that have
     * no order yet to the position among the ordered links of that run where
     * they cause the fewest crossings.
     */
    private void sortSegments(ChainList crossings, Comparator ac_order,
            byte[] entryEndSides, int[] entryEndOrders) {
        int segmented_size = crossings.size();

        if (segmented_size > 1) {
            ListCell tempAc1 = crossings.firstNode();

            // Side value of the run being handled. It rises from -1 to 1, and links with a lower
            // side value (such as -2) are skipped.
            byte prevOrder = -1;

            while (prevOrder <= 1) {
                // skip links of lower sides
                ListCell tempAc2 = tempAc1;

                while ((tempAc2 != null)
                        && (entryEndSides[((Edge) tempAc2.value()).index()] < prevOrder)) {
                    tempAc2 = tempAc2.next();
                }

                if (tempAc2 == null) {
                    return;
                }

                prevOrder = entryEndSides[((Edge) tempAc2.value()).index()];

                // A run that starts with an ordered link is left as it is; the next pass looks
                // only at higher side values.
                if (entryEndOrders[((Edge) tempAc2.value()).index()] > 0) {
                    tempAc1 = tempAc2;
                } else {
                    int i = 1;

                    // seek the end of the unordered part
                    ListCell ordered = tempAc2.next();

                    while ((ordered != null)
                            && (entryEndSides[((Edge) ordered.value()).index()] == prevOrder)
                            && (entryEndOrders[((Edge) ordered.value()).index()] == 0)) {
                        i = i + 1;

                        ordered = ordered.next();
                    }

                    // The unordered links reach the end of the list, so there is nothing to place
                    // them among.
                    if (ordered == null) {
                        return;
                    }

                    // The unordered part ends the run, so there is nothing to place them among and
                    // the scan goes on with the next run.
                    if (entryEndSides[((Edge) ordered.value()).index()] != prevOrder) {
                        tempAc1 = ordered;
                    } else {
                        // seek the end of the ordered part
                        tempAc1 = ordered.next();

                        while ((tempAc1 != null)
                                && (entryEndSides[((Edge) tempAc1.value()).index()] == prevOrder)
                                && (entryEndOrders[((Edge) tempAc1.value()).index()] > 0)) {
                            tempAc1 = tempAc1.next();
                        }

                        while (i > 0) {
                            // current crossing balance
                            int cursorIndex = 0;

                            // best position found so far
                            ListCell pos = ordered;

                            int lowerBound = 0;

                            Edge nAcid = (Edge) tempAc2.value();

                            ListCell tempAc3 = ordered;

                            // Crossing balance: passing an ordered link that compares below the
                            // new link saves a crossing (-1), passing one above adds a crossing
                            // (+1). For example, results <, <, > give -1, -2, -1, so the link goes
                            // after the second one.
                            while (tempAc3 != tempAc1) {
                                int lastOrder = ac_order.compare(
                                        (Edge) tempAc3.value(), nAcid);

                                if (lastOrder < 0) {
                                    cursorIndex = cursorIndex - 1;

                                    // Only a strictly lower balance moves the target, so on ties
                                    // the link stays as far forward as possible.
                                    if (cursorIndex < lowerBound) // new best place
                                    {
                                        lowerBound = cursorIndex;

                                        pos = tempAc3.next();
                                    }
                                } else if (lastOrder > 0) {
                                    cursorIndex = cursorIndex + 1;
                                }

                                tempAc3 = tempAc3.next();
                            }

                            ListCell tempAcid = tempAc2;

                            // next link to sort
                            tempAc2 = tempAc2.next();

                            if (pos != tempAc2) {
                                crossings.unlinkNode(tempAcid);

                                if (pos == null) {
                                    crossings.linkLast(tempAcid);
                                } else {
                                    crossings.linkAfter(tempAcid, pos);
                                }
                            }

                            // The next unordered link is searched for only from here on, so the
                            // unordered links keep their relative order.
                            ordered = pos;

                            i = i - 1;
                        }
                    }
                }

                prevOrder = (byte) (prevOrder + 1);
            }
        }
    }

    /**
     * Moves the leading links that have no side yet to the position with the
     * fewest crossings and assigns them a side derived from their new
     * neighbours.
     */
    private void assignSides(LayoutSink sink, ChainList crossings,
            Comparator ac_order, byte[] entryEndSides, int[] entryEndOrders,
            boolean direction) {
        if (crossings.size() > 1) {
            // count the leading links without a side
            ListCell prefixCursor = crossings.firstNode();

            int segCount = 0;

            // A side of -2 marks a link without a side. Only a leading block of such links is
            // handled.
            while ((prefixCursor != null)
                    && (entryEndSides[((Edge) prefixCursor.value()).index()] == -2)) {
                segCount = segCount + 1;

                prefixCursor = prefixCursor.next();
            }

            if (segCount == 0) {
                return;
            }

            // When every link lacks a side, there are no neighbours to place them against or to
            // take a side from.
            if (segCount == crossings.size()) {
                // nothing to sort
                return;
            }

            ListCell acCursor = crossings.firstNode();

            ListCell insertStart = prefixCursor;

            while (segCount > 0) {
                int cursorOrder = 0;

                ListCell pos = insertStart;

                int lowerBound = 0;

                Edge cursorI = (Edge) acCursor.value();

                byte prevSide = -1;

                ListCell cursorJ = insertStart;

                while (cursorJ != null) {
                    Edge edgeJ = (Edge) cursorJ.value();

                    byte side = entryEndSides[edgeJ.index()];

                    int order = ac_order.compare(edgeJ, cursorI);

                    if (order < 0) {
                        cursorOrder = cursorOrder - 1;

                        if (cursorOrder < lowerBound) {
                            lowerBound = cursorOrder;

                            pos = cursorJ.next();
                        }
                    } else if (order > 0) {
                        cursorOrder = cursorOrder + 1;
                    } else if ((lowerBound == cursorOrder) && (prevSide <= 0)
                            && (side >= 0)) {
                        pos = cursorJ;
                    }

                    prevSide = side;

                    cursorJ = cursorJ.next();
                }

                ListCell moved = acCursor;

                // The successor is taken before the link is unlinked, so the walk through the
                // prefix continues.
                acCursor = acCursor.next();

                int k = 0;

                // If pos equals the successor, the link already sits at its best place and is not
                // moved.
                if (pos != acCursor) {
                    crossings.unlinkNode(moved);

                    if (pos == null) {
                        byte lastSide = entryEndSides[((Edge) crossings
                                .lastNode().value()).index()];

                        if (lastSide > 0) {
                            k = lastSide;
                        }

                        crossings.linkLast(moved);
                    } else {
                        byte beforeSide;

                        // Neighbour sides are read before the moved link is linked in, so it never
                        // sees itself. A missing predecessor counts as side -1.
                        if (pos.prev() != null) {
                            beforeSide = entryEndSides[((Edge) pos.prev()
                                    .value()).index()];
                        } else {
                            beforeSide = -1;
                        }

                        byte afterSide = entryEndSides[((Edge) pos.value())
                                .index()];

                        crossings.linkAfter(moved, pos);

                        if (beforeSide > 0) {
                            k = beforeSide;
                        }

                        // A negative side after the link overrides a positive side before it.
                        if (afterSide < 0) {
                            k = afterSide;
                        }
                    }
                } else {
                    // pos is not null here: at least one link with a side follows the prefix, so
                    // the successor of a prefix link always exists.
                    byte afterSide = entryEndSides[((Edge) pos.value()).index()];

                    if (afterSide < 0) {
                        k = afterSide;
                    }
                }

                // k == 0 gives a kind that depends on direction (2 or 1). Negative k gives 8 and
                // positive k gives 4, the flag values toSide maps.
                sink.setSide(cursorI, direction, (k == 0) ? BooleanData
                        .of(direction ? (byte) 2 : (byte) 1) : BooleanData
                        .of((k < 0) ? (byte) 8 : (byte) 4));

                // Recorded at once so that later links of the prefix see this link as a neighbour
                // with a side.
                entryEndSides[cursorI.index()] = (byte) k;

                // The next link is placed no earlier than this one, so the prefix keeps its
                // relative order.
                insertStart = pos;

                segCount = segCount - 1;
            }
        }
    }

    public double getDefaultWeight() {
        return defaultWeight;
    }

    public void setDefaultWeight(double defaultWeight) {
        this.defaultWeight = defaultWeight;
    }

}
