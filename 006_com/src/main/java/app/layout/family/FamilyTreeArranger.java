/*
 * Lays out a genealogy graph of individuals and family nodes as one horizontal row, with some
 * families moved into rows below it. doLayout first builds a left-to-right order, either by layer
 * when reverse order is set or through arrangeChildren, which grows the order outward from a
 * starting individual and ranks each individual's families with countDescendants and
 * NodeOrderComparator. It then places nodes along the row, aligns the individuals and decides per
 * family whether it stays inline or takes its own row. Finally it stacks the row families,
 * reroutes their edges into the individuals and writes the vertical extent into the layouter's
 * node-bounds store.
 */
package app.layout.family;

import app.geom.Bounds;
import app.geom.Point2;
import app.layout.BendList;
import app.layout.LayoutGraph;
import app.layout.Layouter;
import app.layout.NodeBounds;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.DataFactory;

import java.util.ArrayList;

class FamilyTreeArranger implements Layouter {
    private final FamilyTreeLayouter layouter;
    private NodeOrderComparator orderComparator;
    /**
     * Despite the name, holds per-family int counts written by arrangeChildren through setInt; it
     * is the primary key of orderComparator, so the counts must be stored before each sort.
     */
    private TypedStore nodeBounds;
    /**
     * Read at the start of each doLayout; when set, no family-based arrangement takes place.
     */
    private boolean reverseOrder;

    private FamilyTreeArranger(FamilyTreeLayouter layouter) {
        this.layouter = layouter;
        this.reverseOrder = false;
        this.nodeBounds = DataFactory.createNodeStore();
        // Ties between equal counts fall back to the layouter's node-type provider.
        this.orderComparator = new NodeOrderComparator(this, this.nodeBounds, FamilyTreeLayouter.getNodeTypesOf(layouter));
    }

    public boolean isReverseOrder() {
        return this.reverseOrder;
    }

    public void setReverseOrder(boolean reverseOrder) {
        this.reverseOrder = reverseOrder;
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {
        int tiqs = FamilyTreeLayouter.tickCount;
        // A single layer needs no arrangement, and node positions are left unchanged.
        if (graph.getLayerCount() == 1) {
            return;
        }
        // Only taken when compact families are enabled; if the scan below finds no individual or
        // no family node, control falls through to the general ordering.
        if (graph.getLayerCount() == 2 && FamilyTreeLayouter.isCompactFamiliesOf(this.layouter)) {
            // one individual and one family node: stack them vertically
            Node3 father = null;
            // father keeps the last individual seen and mother the last family node seen, whatever
            // their sex.
            Node3 mother = null;
            NodeCursor nc = graph.getNodeCursor();
            while (true) {
                if (nc.valid()) {
                    Node3 node = nc.node();
                    if (tiqs != 0) {
                        break;
                    }
                    if (!"FAMILY".equals(graph.getDataProvider("y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE").getObject(node))) {
                        father = node;
                        if (tiqs != 0) {
                            mother = node;
                        }
                    } else {
                        mother = node;
                    }
                    nc.next();
                    if (tiqs == 0) {
                        continue;
                    }
                }
                if (father != null && mother != null) {
                    NodeBounds fb = graph.getNodeBounds(father);
                    NodeBounds mb = graph.getNodeBounds(mother);
                    // Both nodes are centred on x = 0, and the family sits one layer spacing below
                    // the individual: an individual of height 40 with spacing 20 puts the family's
                    // top at y = 60.
                    fb.setLocation(-fb.getWidth() / 2.0, 0.0);
                    mb.setLocation(-mb.getWidth() / 2.0, fb.getHeight() + FamilyTreeLayouter.getLayerSpacingOf(this.layouter));
                    EdgeCursor ec = mother.outEdges();
                    Object bounds;
                    while (true) {
                        if (ec.valid()) {
                            // Each outgoing edge of the family has its bend list cleared and given
                            // two (0,0) points.
                            BendList bl = graph.getBendList(ec.edge());
                            bl.clear();
                            bl.addFirst(new Point2(0.0, 0.0));
                            bl.addLast(new Point2(0.0, 0.0));
                            bounds = ec;
                            if (tiqs != 0) {
                                break;
                            }
                            ec.next();
                            if (tiqs == 0) {
                                continue;
                            }
                        }
                        bounds = FamilyTreeLayouter.getNodeBoundsOf(this.layouter).getObject(father);
                        break;
                    }
                    Bounds bds = (Bounds) bounds;
                    // The width slot of the stored bounds receives the negative extent below the
                    // individual, e.g. spacing 20 and family height 30 give -50; x, y and height
                    // are kept.
                    Bounds nb = new Bounds(bds.x, bds.y, -FamilyTreeLayouter.getLayerSpacingOf(this.layouter) - graph.getNodeBounds(mother).getHeight(), bds.height);
                    FamilyTreeLayouter.getNodeBoundsOf(this.layouter).setObject(father, nb);
                    return;
                }
                break;
            }
        }
        // orderedNodes becomes the left-to-right order that every x position below is taken from.
        ElementList orderedNodes = new ElementList();
        ordering:
        {
            if (this.reverseOrder) {
                orderedNodes.addAll(graph.getNodeCursor());
                orderedNodes.sort(new PositionComparator(this, graph));
                if (tiqs == 0) {
                    break ordering;
                }
            }
            // childrenToOrder collects the individuals and parents the family nodes;
            // arrangeChildren removes entries from both as it places them, so each node is placed
            // at most once.
            ElementList childrenToOrder = new ElementList();
            ElementList parents = new ElementList();
            NodeCursor nc = graph.getNodeCursor();
            while (nc.valid()) {
                Node3 node = nc.node();
                if (tiqs != 0) {
                    break ordering;
                }
                if (!"FAMILY".equals(graph.getDataProvider("y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE").getObject(node))) {
                    childrenToOrder.add(node);
                    if (tiqs != 0) {
                        parents.add(node);
                    }
                } else {
                    parents.add(node);
                }
                nc.next();
                if (tiqs != 0) {
                    break;
                }
            }
            // start with the individual that belongs to the most families
            Node3 rootNode = null;
            int maxDegree = 0;
            int i = 0;
            while (true) {
                if (i < childrenToOrder.size()) {
                    Node3 candidate = (Node3) childrenToOrder.get(i);
                    int degree = candidate.successors().degree();
                    if (tiqs != 0) {
                        break;
                    }
                    // Strict comparison keeps the earliest individual on ties, and one with no
                    // families is never chosen.
                    if (degree > maxDegree) {
                        maxDegree = candidate.successors().degree();
                        rootNode = candidate;
                    }
                    i++;
                    if (tiqs == 0) {
                        continue;
                    }
                }
                // The root is taken out of the unplaced individuals first, so it cannot be
                // inserted again as another family's parent.
                childrenToOrder.remove(rootNode);
                orderedNodes.add(rootNode);
                break;
            }
            // Individuals and families not linked to the root through family edges stay out of
            // orderedNodes and get no position below.
            this.arrangeChildren(childrenToOrder, parents, orderedNodes, rootNode);
        }
        ElementList orderedFamilies = new ElementList();
        ElementList regularSiblings = new ElementList();
        ArrayList sortIndices = new ArrayList();
        // visitedX is the running right edge of the row; it is an int, so each advance is
        // truncated, e.g. 0 + 30.7 gives 30.
        int visitedX = 0;
        // Both extremes cover individuals only; family nodes do not affect them.
        double maxHeight = 0.0;
        double minHeight = Double.MAX_VALUE;
        int i = 0;
        int flag;
        // place all nodes in one row, family nodes between the individuals
        while (true) {
            if (i < orderedNodes.size()) {
                Node3 node = (Node3) orderedNodes.get(i);
                NodeBounds b = graph.getNodeBounds(node);
                flag = "FAMILY".equals(graph.getDataProvider("y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE").getObject(node)) ? 1 : 0;
                if (tiqs != 0) {
                    break;
                }
                placed:
                {
                    if (flag != 0) {
                        orderedFamilies.add(node);
                        sortIndices.add(new Integer(i));
                        // A family is centred in a slot of max(1.5 × width, node spacing): with
                        // spacing 40 and width 10 it starts 15 in and the slot is 40 wide, and
                        // with width 60 it starts 15 in and the slot is 90 wide. Every node is
                        // centred vertically on y = 0.
                        b.setLocation(visitedX + Math.max((FamilyTreeLayouter.getNodeSpacingOf(this.layouter) - b.getWidth()) / 2.0, b.getWidth() / 4.0), -b.getHeight() / 2.0);
                        visitedX = (int) (visitedX + Math.max(b.getWidth() * 1.5, FamilyTreeLayouter.getNodeSpacingOf(this.layouter)));
                        if (tiqs == 0) {
                            break placed;
                        }
                    }
                    // Individuals are placed edge to edge with no gap between them.
                    regularSiblings.add(node);
                    minHeight = Math.min(b.getHeight(), minHeight);
                    maxHeight = Math.max(b.getHeight(), maxHeight);
                    b.setLocation(visitedX, -b.getHeight() / 2.0);
                    visitedX = (int) (visitedX + b.getWidth());
                }
                i++;
                if (tiqs == 0) {
                    continue;
                }
            }
            // Alignment 0 keeps individuals centred on y = 0, 1 aligns their bottoms at minHeight
            // / 2, and any other nonzero value aligns their tops at -minHeight / 2.
            flag = FamilyTreeLayouter.getAlignmentOf(this.layouter);
            break;
        }
        int n;
        align:
        {
            if (flag != 0) {
                int j = 0;
                do {
                    if (j >= regularSiblings.size()) {
                        break;
                    }
                    NodeBounds b = graph.getNodeBounds(regularSiblings.get(j));
                    n = FamilyTreeLayouter.getAlignmentOf(this.layouter);
                    if (tiqs != 0) {
                        break align;
                    }
                    if (n == 1) {
                        // E.g. minHeight 20 and height 50 give y = -40, so the bottom lands at 10,
                        // level with the bottom of the shortest individual.
                        b.setLocation(b.getX(), -(b.getHeight() - minHeight / 2.0));
                        if (tiqs != 0) {
                            b.setLocation(b.getX(), -minHeight / 2.0);
                        }
                    } else {
                        b.setLocation(b.getX(), -minHeight / 2.0);
                    }
                    j++;
                } while (tiqs == 0);
            }
            n = orderedNodes.size();
        }
        // occupiedRows is indexed by position in orderedNodes; a 1 marks a family that was given
        // its own row below the individuals.
        int[] occupiedRows = new int[n];
        // prevIndex holds the orderedNodes position of the previously handled family; at -2 it can
        // never equal nodeIndex - 1, so the first family never counts as adjacent.
        int prevIndex = -2;
        int famIndex = 0;
        while (true) {
            int position = famIndex;
            int limit = orderedFamilies.size();
            families:
            while (true) {
                if (position < limit) {
                    Node3 fNode = (Node3) orderedFamilies.get(famIndex);
                    boolean freeSpace = false;
                    int nodeIndex = (Integer) sortIndices.get(famIndex);
                    // a family gets its own row unless its parents lie next to it
                    decide:
                    {
                        // Mirror layout sends every family to its own row; so does a family lying
                        // directly right of a previous family that stayed inline, so that two
                        // adjacent families do not both stay in the row.
                        if (FamilyTreeLayouter.isMirrorLayoutOf(this.layouter) || prevIndex == nodeIndex - 1 && occupiedRows[prevIndex] == 0) {
                            freeSpace = true;
                            if (tiqs == 0) {
                                break decide;
                            }
                        }
                        NodeCursor parCursor = fNode.predecessors();
                        while (parCursor.valid()) {
                            position = Math.abs(orderedNodes.indexOf(parCursor.node()) - nodeIndex);
                            limit = 2;
                            if (tiqs != 0) {
                                continue families;
                            }
                            // A parent more than two positions away forces a row, e.g. a family at
                            // 4 with parents at 3 and 7 has |7 - 4| = 3 > 2.
                            if (position > limit) {
                                freeSpace = true;
                                if (tiqs == 0) {
                                    break;
                                }
                            }
                            parCursor.next();
                            if (tiqs != 0) {
                                break;
                            }
                        }
                    }
                    int lastIndex;
                    record:
                    {
                        reroute:
                        {
                            // Row families stay in orderedFamilies for the vertical pass; inline
                            // families are routed here and removed, with famIndex stepped back so
                            // the next family is not skipped.
                            if (freeSpace) {
                                occupiedRows[nodeIndex] = 1;
                                if (tiqs == 0) {
                                    break reroute;
                                }
                            }
                            // One shared (0,0) point goes into every out-edge's bend list: with
                            // alignment 0 it is added twice, otherwise the edge's bend position is
                            // first set to the child's centre x at y = 0.
                            Point2 bendPoint = new Point2(0.0, 0.0);
                            EdgeCursor ec = fNode.outEdges();
                            while (ec.valid()) {
                                Edge e = ec.edge();
                                BendList bl = graph.getBendList(e);
                                bl.clear();
                                lastIndex = FamilyTreeLayouter.getAlignmentOf(this.layouter);
                                if (tiqs != 0) {
                                    break record;
                                }
                                bend:
                                {
                                    if (lastIndex == 0) {
                                        bl.addFirst(bendPoint);
                                        if (tiqs == 0) {
                                            break bend;
                                        }
                                    }
                                    NodeBounds bd = graph.getNodeBounds(e.target());
                                    graph.setBendPosition(e, new Point2(bd.getX() + bd.getWidth() / 2.0, 0.0));
                                }
                                bl.addLast(bendPoint);
                                ec.next();
                                if (tiqs != 0) {
                                    break;
                                }
                            }
                            orderedFamilies.remove(famIndex);
                            sortIndices.remove(famIndex);
                            famIndex--;
                        }
                        /**
                         * Both paths record this family's position so the next iteration can test
                         * adjacency.
                         */
                        lastIndex = nodeIndex;
                    }
                    prevIndex = lastIndex;
                    famIndex++;
                    if (tiqs == 0) {
                        break;
                    }
                }
                // For alignments 0, 1 and -1, currentY is the lowest bottom edge of the
                // individuals: maxHeight / 2, minHeight / 2 and maxHeight - minHeight / 2, e.g.
                // heights 20 and 50 give 25, 10 and 40.
                double currentY = maxHeight / 2.0;
                baseline:
                {
                    if (FamilyTreeLayouter.getAlignmentOf(this.layouter) == 1) {
                        currentY = minHeight / 2.0;
                        if (tiqs == 0) {
                            break baseline;
                        }
                    }
                    if (FamilyTreeLayouter.getAlignmentOf(this.layouter) == -1) {
                        currentY = maxHeight - minHeight / 2.0;
                    }
                }
                double maxY = currentY;
                int k = 0;
                placeFamilies:
                while (true) {
                    int start = k;
                    Object cursor;
                    scan:
                    while (true) {
                        if (start < orderedFamilies.size()) {
                            Node3 fNode = (Node3) orderedFamilies.get(k);
                            int idx = (Integer) sortIndices.get(k);
                            int maxLevels = 0;
                            NodeCursor parCursor = fNode.predecessors();
                            cursor = parCursor;
                            if (tiqs != 0) {
                                break;
                            }
                            // count the occupied rows between the family and each parent
                            while (parCursor.valid()) {
                                int parentIdx = orderedNodes.indexOf(parCursor.node());
                                int startIdx = Math.min(idx, parentIdx);
                                int endIdx = Math.max(idx, parentIdx);
                                // The range includes the family's own position, which is occupied,
                                // so a family whose span to its parents crosses no other row
                                // family gets maxLevels 1.
                                int occupiedLevels = 0;
                                start = startIdx;
                                if (tiqs != 0) {
                                    continue scan;
                                }
                                int j = start;
                                while (true) {
                                    if (j <= endIdx) {
                                        occupiedLevels += occupiedRows[j];
                                        j++;
                                        if (tiqs != 0) {
                                            break;
                                        }
                                        continue;
                                    }
                                    maxLevels = Math.max(occupiedLevels, maxLevels);
                                    parCursor.next();
                                    break;
                                }
                                if (tiqs != 0) {
                                    break;
                                }
                            }
                            NodeBounds b = graph.getNodeBounds(fNode);
                            // Each level below the first adds one family height plus spacing: with
                            // spacing 20 and family height 10, maxLevels 1 puts the top at
                            // currentY + 20 and maxLevels 2 at currentY + 50.
                            double y = currentY + FamilyTreeLayouter.getLayerSpacingOf(this.layouter) + (b.getHeight() + FamilyTreeLayouter.getLayerSpacingOf(this.layouter)) * (maxLevels - 1);
                            b.setLocation(b.getX(), y);
                            // maxY ends as the lowest bottom edge of any row family, or currentY
                            // if none exists.
                            maxY = Math.max(maxY, y + b.getHeight());
                            k++;
                            if (tiqs == 0) {
                                continue placeFamilies;
                            }
                        }
                        // Only edges coming from row families are rerouted; edges from inline
                        // families keep the bends set earlier.
                        int sibIndex = 0;
                        while (true) {
                            if (sibIndex < regularSiblings.size()) {
                                Node3 current = (Node3) regularSiblings.get(sibIndex);
                                int pos = orderedNodes.indexOf(current);
                                int posOffset = 0;
                                EdgeList nodesToMove = new EdgeList();
                                EdgeCursor ec = current.inEdges();
                                cursor = ec;
                                if (tiqs != 0) {
                                    break;
                                }
                                // collect incoming edges from families that have their own row
                                int count;
                                while (true) {
                                    if (ec.valid()) {
                                        Edge e = ec.edge();
                                        count = occupiedRows[orderedNodes.indexOf(e.source())];
                                        if (tiqs != 0) {
                                            break;
                                        }
                                        if (count > 0) {
                                            nodesToMove.add(e);
                                            posOffset++;
                                        }
                                        ec.next();
                                        if (tiqs == 0) {
                                            continue;
                                        }
                                    }
                                    count = posOffset;
                                    break;
                                }
                                route:
                                {
                                    if (count > 0) {
                                        // The individual's width is split into posOffset + 1 equal
                                        // steps, e.g. width 60 and three edges give step 15 and
                                        // attachment points at 15, 30 and 45.
                                        double step = graph.getNodeBounds(current).getWidth() / (posOffset + 1);
                                        int[] dist = new int[nodesToMove.size()];
                                        double[] offsets = new double[nodesToMove.size()];
                                        int j = 0;
                                        spread:
                                        while (true) {
                                            int left = j;
                                            int right = nodesToMove.size();
                                            int startJ;
                                            compare:
                                            while (true) {
                                                if (left < right) {
                                                    // dist is the signed gap from the individual to the
                                                    // source family; gaps to the right are pushed below
                                                    // every gap to the left by subtracting twice the
                                                    // node count, e.g. with 10 nodes +1 becomes -19 and
                                                    // +3 becomes -17.
                                                    dist[j] = orderedNodes.indexOf(((Edge) nodesToMove.get(j)).source()) - pos;
                                                    startJ = dist[j];
                                                    if (tiqs != 0) {
                                                        break;
                                                    }
                                                    if (startJ > 0) {
                                                        dist[j] -= orderedNodes.size() * 2;
                                                    }
                                                    offsets[j] = step;
                                                    // Each pair gives one extra step to the edge with
                                                    // the smaller dist, so the largest dist keeps one
                                                    // step and the rest sit further right; dists -1, -19
                                                    // and -17 end with offsets of 1, 3 and 2 steps.
                                                    int m = 0;
                                                    while (m < j) {
                                                        left = dist[j];
                                                        right = dist[m];
                                                        if (tiqs != 0) {
                                                            continue compare;
                                                        }
                                                        if (left > right) {
                                                            offsets[m] += step;
                                                            if (tiqs != 0) {
                                                                offsets[j] += step;
                                                            }
                                                        } else {
                                                            offsets[j] += step;
                                                        }
                                                        m++;
                                                        if (tiqs != 0) {
                                                            break;
                                                        }
                                                    }
                                                    j++;
                                                    if (tiqs == 0) {
                                                        continue spread;
                                                    }
                                                }
                                                startJ = 0;
                                                break;
                                            }
                                            int j2 = startJ;
                                            do {
                                                if (j2 >= nodesToMove.size()) {
                                                    break;
                                                }
                                                Edge e = (Edge) nodesToMove.get(j2);
                                                BendList bl = graph.getBendList(e);
                                                // Each rerouted bend list is rebuilt with a trailing
                                                // (0,0), a leading entry holding the offset from the
                                                // individual's centre (offset 15 on width 60 gives
                                                // -15), and a point at the attachment x on the
                                                // source family's centre line.
                                                bl.clear();
                                                bl.addLast(new Point2(0.0, 0.0));
                                                double offset = offsets[j2];
                                                NodeBounds scd = graph.getNodeBounds(e.source());
                                                double srcY = scd.getY() + scd.getHeight() / 2.0;
                                                NodeBounds targetBounds = graph.getNodeBounds(current);
                                                bl.addFirst(new Point2(offset - targetBounds.getWidth() / 2.0, 0.0));
                                                bl.addPoint(targetBounds.getX() + offset, srcY);
                                                j2++;
                                                if (tiqs != 0) {
                                                    break route;
                                                }
                                            } while (tiqs == 0);
                                            break;
                                        }
                                    }
                                    sibIndex++;
                                }
                                if (tiqs == 0) {
                                    continue;
                                }
                            }
                            // The stored bounds of the first individual in regularSiblings receive
                            // the result of this pass.
                            cursor = FamilyTreeLayouter.getNodeBoundsOf(this.layouter).getObject(regularSiblings.get(0));
                            break;
                        }
                        break;
                    }
                    Bounds parentB = (Bounds) cursor;
                    double oldParentX = parentB.x;
                    double oldParentWidth = parentB.width;
                    // For alignment 0 the x slot takes the depth of the family rows, maxY -
                    // currentY (e.g. 85 - 25 = 60); for alignment 1 the width slot takes its
                    // negative; other alignments keep the old values.
                    adjust:
                    {
                        if (parentB != null && FamilyTreeLayouter.getAlignmentOf(this.layouter) == 0) {
                            oldParentX = maxY - currentY;
                            if (tiqs == 0) {
                                break adjust;
                            }
                        }
                        if (parentB != null && FamilyTreeLayouter.getAlignmentOf(this.layouter) == 1) {
                            oldParentWidth = currentY - maxY;
                        }
                    }
                    FamilyTreeLayouter.getNodeBoundsOf(this.layouter).setObject(regularSiblings.get(0), new Bounds(oldParentX, parentB.y, oldParentWidth, parentB.height));
                    return;
                }
            }
        }
    }

    // Inserts the families of the given individual next to it and pulls in their other parents.
    private void arrangeChildren(ElementList nodes, ElementList children, ElementList orderedNodes, Node3 node) {
        // nodes holds the individuals and children the family nodes that are still unplaced; node
        // must already be in orderedNodes, because its index anchors the insertions below.
        int tmqs = FamilyTreeLayouter.tickCount;
        ElementList myChildren = new ElementList();
        NodeCursor nc = node.successors();
        ElementList toSort;
        while (true) {
            if (nc.valid()) {
                Node3 child = nc.node();
                toSort = children;
                if (tmqs != 0) {
                    break;
                }
                // A family is taken only if it was still in children, so one reached earlier
                // through another parent is not placed twice; its count of reachable families
                // becomes its primary sort key.
                if (toSort.remove(child)) {
                    int childCount = this.countDescendants(child, node, new ElementList(node));
                    this.nodeBounds.setInt(child, childCount);
                    myChildren.add(child);
                }
                nc.next();
                if (tmqs == 0) {
                    continue;
                }
            }
            toSort = myChildren;
            break;
        }
        // The sort decides which families end up nearest the individual in the alternating
        // placement below.
        toSort.sort(this.orderComparator);
        DataProvider familyTypes = node.getGraph().getDataProvider("y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE");
        boolean isSingleChild = false;
        if (myChildren.size() == 1 && orderedNodes.indexOf(node) == orderedNodes.size() - 1) {
            isSingleChild = true;
        }
        insert:
        {
            // Orientations 2 and 4 put every family at one end of the whole order rather than next
            // to the individual: orientation 4 appends them for a MALE individual and prepends
            // them otherwise, and orientation 2 does the reverse.
            if (FamilyTreeLayouter.getOrientationOf(this.layouter) == 2 || FamilyTreeLayouter.getOrientationOf(this.layouter) == 4) {
                int i = 0;
                do {
                    if (i >= myChildren.size()) {
                        break insert;
                    }
                    if (FamilyTreeLayouter.getOrientationOf(this.layouter) == 4 == "MALE".equals(familyTypes.getObject(node))) {
                        orderedNodes.add(myChildren.get(i));
                        if (tmqs != 0) {
                            orderedNodes.add(0, myChildren.get(i));
                        }
                    } else {
                        orderedNodes.add(0, myChildren.get(i));
                    }
                    i++;
                } while (tmqs == 0);
            }
            // Holds only when orderedNodes contains just the individual, which happens on the call
            // from doLayout; the single family goes right for orientation 3 with a MALE individual
            // or another nonzero orientation with a non-MALE one, and left otherwise.
            if (FamilyTreeLayouter.getOrientationOf(this.layouter) != 0 && orderedNodes.size() == 1 && myChildren.size() == 1) {
                if (FamilyTreeLayouter.getOrientationOf(this.layouter) == 3 == "MALE".equals(familyTypes.getObject(node))) {
                    orderedNodes.add(myChildren.get(0));
                    if (tmqs == 0) {
                        break insert;
                    }
                }
                orderedNodes.add(0, myChildren.get(0));
                if (tmqs == 0) {
                    break insert;
                }
            }
            // alternate the families to the left and right of the individual
            int parentIndex = orderedNodes.indexOf(node);
            // Left inserts at parentIndex push the individual right, so childIndex grows on every
            // iteration to stay just past the last right-hand family. For [A] with families f0, f1
            // and f2 the order becomes [f0, A], then [f0, A, f1], then [f2, f0, A, f1].
            int childIndex = orderedNodes.indexOf(node) + 1;
            int i = 0;
            while (i < myChildren.size()) {
                // isSingleChild sends the lone family right, onto the end of the order.
                if (i % 2 == 0 && !isSingleChild) {
                    orderedNodes.add(parentIndex, myChildren.get(i));
                    if (tmqs != 0) {
                        orderedNodes.add(childIndex, myChildren.get(i));
                    }
                } else {
                    orderedNodes.add(childIndex, myChildren.get(i));
                }
                childIndex++;
                i++;
                if (tmqs != 0) {
                    break;
                }
            }
        }
        ElementList grandChildren = new ElementList();
        int i = 0;
        families:
        while (true) {
            if (i < myChildren.size()) {
                // hasOtherParent is set when the family has a parent besides node; sc is then that
                // parent, or otherwise the last parent scanned.
                boolean hasOtherParent = false;
                Node3 family = (Node3) myChildren.get(i);
                parentsLoop:
                while (true) {
                    Node3 sc2 = family;
                    if (tmqs != 0) {
                        break families;
                    }
                    Node3 sc = null;
                    NodeCursor ncGrandChildren = sc2.predecessors();
                    while (ncGrandChildren.valid()) {
                        sc = ncGrandChildren.node();
                        family = sc;
                        if (tmqs != 0) {
                            continue parentsLoop;
                        }
                        if (family != node) {
                            hasOtherParent = true;
                            if (tmqs == 0) {
                                break;
                            }
                        }
                        ncGrandChildren.next();
                        if (tmqs != 0) {
                            break;
                        }
                    }
                    moved:
                    {
                        // nodes.remove succeeds only for an individual not yet placed; it is
                        // queued in grandChildren so its own families are arranged after this
                        // loop.
                        if (nodes.remove(sc)) {
                            // place the other parent on the far side of the family
                            grandChildren.add(sc);
                            int index = orderedNodes.indexOf(sc2);
                            // E.g. with order [F, A] and node A the family lies left of A, so the
                            // other parent B goes before it, giving [B, F, A].
                            if (orderedNodes.indexOf(node) > index) {
                                orderedNodes.add(orderedNodes.indexOf(sc2), sc);
                                if (tmqs != 0) {
                                    orderedNodes.add(orderedNodes.indexOf(sc2) + 1, sc);
                                }
                            } else {
                                orderedNodes.add(orderedNodes.indexOf(sc2) + 1, sc);
                            }
                        } else if (hasOtherParent) {
                            // other parent is already placed: move the family next to it
                            int maxIndex = 0;
                            // The family is removed first so the parent indices are read without
                            // it, then reinserted at the rightmost parent's index, e.g. parents at
                            // 2 and 5 put it at 5, just ahead of the parent now shifted to 6.
                            orderedNodes.remove(sc2);
                            NodeCursor ncToSort = sc2.predecessors();
                            while (ncToSort.valid()) {
                                maxIndex = Math.max(orderedNodes.indexOf(ncToSort.node()), maxIndex);
                                ncToSort.next();
                                if (tmqs != 0) {
                                    break moved;
                                }
                                if (tmqs != 0) {
                                    break;
                                }
                            }
                            orderedNodes.add(maxIndex, sc2);
                        }
                        i++;
                    }
                    if (tmqs != 0) {
                        break;
                    }
                    continue families;
                }
            }
            break;
        }
        // Co-parents are handled depth-first, only after all of node's families are placed; the
        // recursion ends because an individual enters grandChildren only right after being removed
        // from nodes.
        int i2 = 0;
        while (i2 < grandChildren.size()) {
            this.arrangeChildren(nodes, children, orderedNodes, (Node3) grandChildren.get(i2));
            i2++;
            if (tmqs != 0) {
                break;
            }
        }
    }

    // Counts the families reachable from the given family through its other parents.
    private int countDescendants(Node3 node, Node3 root, ElementList currentPath) {
        int tiqs = FamilyTreeLayouter.tickCount;
        // Counts the family itself, then adds the families reached through each parent other than
        // root, recursively. E.g. family F with parents A (root) and B, B also in G with C, and C
        // also in H as its only parent: H counts 1, G counts 2, F counts 3.
        int descendantCount = 1;
        NodeCursor nc = node.predecessors();
        while (nc.valid()) {
            Node3 rootNc = nc.node();
            Node3 itNo = rootNc;
            Node3 excluded = root;
            walk:
            while (itNo != excluded && currentPath.indexOf(rootNc) == -1) {
                // currentPath is shared by the whole recursion and never shrunk, so each parent is
                // expanded at most once per top-level call, which ends the walk when families form
                // cycles.
                currentPath.add(rootNc);
                NodeCursor grandChildren = rootNc.successors();
                do {
                    if (!grandChildren.valid()) {
                        break;
                    }
                    Node3 next = grandChildren.node();
                    itNo = next;
                    excluded = node;
                    if (tiqs != 0) {
                        continue walk;
                    }
                    // The family being counted is skipped among the parent's families, so the
                    // recursion does not come straight back to it.
                    if (itNo != excluded) {
                        descendantCount += this.countDescendants(next, rootNc, currentPath);
                    }
                    grandChildren.next();
                } while (tiqs == 0);
                break;
            }
            nc.next();
            if (tiqs != 0) {
                return descendantCount;
            }
        }
        return descendantCount;
    }

    FamilyTreeArranger(FamilyTreeLayouter tango, FamilyGroupStage tfg) {
        this(tango);
    }
}
