/*
 * Works out vertical placements for groups of nodes relative to nodes that are already placed.
 * placeAll takes the groups in order. For each group, buildGridLines clusters the placed nodes
 * into levels through assignLevels and proposes horizontal candidate segments between the levels
 * held by the group's placed neighbours. The group is then shifted onto the first segment and
 * joins the placed set. The levels map and positions list are instance state rebuilt by
 * assignLevels and extended by addTick, so those calls run in that order for each group.
 * freeRanges and computeLabelBox separately derive a wide horizontal label strip for a group from
 * its edges.
 */
package com.welneria.label.placement;

import com.welneria.labeling.placement.Bounds;
import com.welneria.labeling.placement.LayoutGraph;
import com.welneria.labeling.placement.PathFinder;
import com.welneria.obf.graph.base.CandidateList;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.EdgeList;
import com.welneria.obf.graph.base.Graph;
import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.base.NodeCursor;
import com.welneria.obf.graph.base.NodeList2;
import com.welneria.obf.graph.base.NodeMap;
import com.welneria.obf.graph.util.Factory;
import com.welneria.obf.graph.util.Sorter;
import com.welneria.obf.graph.geom.Box2;
import com.welneria.obf.graph.geom.Insets2;
import com.welneria.obf.graph.geom.Point2;
import com.welneria.obf.graph.geom.Segment;
import com.welneria.obf.graph.geom.Size;
import com.welneria.obf.grouping.fixed.GroupingConstants;
import com.welneria.obf.grouping.fixed.GroupingGraph;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Helper class for placement of node labels.
 */

class LabelPlacer {
    /**
     * A vertical position tagged with one of the TYPE_ codes. computeLabelBox creates BEFORE
     * markers as limits at or below a candidate position and AFTER markers as limits at or above
     * it when it searches for a free span.
     */
    static class Marker {
        private double position;
        private byte type;

        public static byte TYPE_BEFORE = 0;
        public static byte TYPE_AFTER = 1;
        public static byte TYPE_LEFT = 2;
        public static byte TYPE_RIGHT = 3;

        Marker(double position, byte type) {
            this.type = type;
            this.position = position;
        }

        public byte getType() {
            return this.type;
        }

        public void setType(byte type) {
            this.type = type;
        }

        public double getPosition() {
            return this.position;
        }

        public void setPosition(double position) {
            this.position = position;
        }
    }

    /**
     * DEFAULT_SPACING is a compile-time constant, so this forward reference still reads 30.
     * addTick uses it as the level step when fewer than two level positions exist.
     */
    private static double defaultSpacing = LabelPlacer.DEFAULT_SPACING;
    public static final double DEFAULT_SPACING = 30;

    /**
     * scale, minSize, maxSize and padding shape the extents returned by the bound methods: a
     * node's size is scaled, padded on both sides and clamped into [minSize, maxSize]. With these
     * defaults the extent equals the node's own size.
     */
    private double scale = 1;
    private double minSize = 0;
    private double maxSize = Double.MAX_VALUE;
    private double padding = 0;
    /**
     * Spacing kept between a neighbouring node and the label strip in computeLabelBox.
     */
    private double gap = DEFAULT_SPACING;

    /**
     * Asked for the free ranges in freeRanges only when negativeEnabled is true.
     */
    RangeSolver overlapResolver = new RangeSolver();

    /**
     * Both fields are replaced on every assignLevels call and then read and extended by
     * buildGridLines and addTick. Index i of positions holds the y of level i, and levels maps
     * each placed node to such an index.
     */
    private NodeMap levels; // map Node -> int
    private ArrayList positions; // List: int -> Double

    public LabelPlacer() {
    }

    public void setGap(double gap) {
        this.gap = gap;
    }

    public double getGap() {
        return this.gap;
    }

    /**
     * Place labels for all node groups.
     * 
     * @param graph the main diagram.
     * @param groups the node groups to be labeled.
     * @param placedNodes the nodes to be labeled, but not in need of placing.
     * @return the <code>CandidateList</code> for each group.
     */

    public Map placeAll(LayoutGraph graph, NodeList2[] groups, NodeList2 placedNodes) {
        // The shared flag is read once here; when it is set, the loop returns before any group is
        // recorded.
        boolean bypass = PartialLayouter.BYPASS_FLAG;
        final Map results = new HashMap();
        int i = 0;

        // Collects the nodes that count as placed; each group is appended after it has been moved,
        // so later groups are fitted around earlier ones.
        NodeList2 placed = new NodeList2(placedNodes);

        while (i < groups.length) {
            final NodeList2 group = groups[i];
            // The levels are recomputed from the current placed list on every call, because the
            // previous group has just been added and moved.
            final CandidateList candidates = this.buildGridLines(graph, group, placed);
            if (bypass) return results;
            results.put(group, candidates);

            // Every branch of buildGridLines adds at least one segment before returning, so
            // first() exists. Example: segment y 120 and first-node centre y 90 give 30, and the
            // whole group is shifted down by 30 with x unchanged, keeping the nodes' relative
            // layout.
            double distance = ((Segment) candidates.first()).getStart().getY()
                    - graph.getCenterY(group.firstNode());

            // move the group's nodes onto the first candidate line before placing the next group
            PathFinder.moveBy(graph, group.nodes(), 0.0,
                    distance);

            // From now on this group's nodes take part in the level clustering of the following
            // groups.
            placed.addAll(group);

            i++;

            if (bypass) break;
        }

        return results;
    }

    /**
     * Sorted set of free ranges.
     * 
     * @param graph the main diagram.
     * @param group the node group to be labeled.
     * @param placedNodes nodes with labels already placed.
     * @param mandatoryNodes marks the nodes whose edges produce markers.
     * @param edges the edges of each group.
     * @param center the anchor point.
     * @param negativeEnabled whether the ranges are computed by the overlap resolver.
     * @param info placement information.
     * @param singles marks single nodes.
     * @param sizes the label sizes.
     * @return sorted set of free ranges.
     */

    public SortedSet freeRanges(LayoutGraph graph, NodeList2 group, NodeList2 placedNodes,
        NodeMap mandatoryNodes, Map edges, Point2 center, boolean negativeEnabled,
        PlacementInfo info, NodeMap singles, NodeMap sizes) {
        // Only the horizontal extent of the diagram is used in this method, for the fallback
        // range.
        Rectangle bbox = graph.getBoundingBox();
        double minX = bbox.getMinX();
        double maxX = bbox.getMaxX();

        // The group's edges are looked up with the group itself as key and must be an EdgeList.
        LabelBox labelBox = this.computeLabelBox(graph, group, mandatoryNodes, (EdgeList) edges.get(group), center, info, singles, sizes);

        SortedSet result = null;

        // With negativeEnabled the resolver computes the ranges against the placed nodes.
        // Otherwise a single range spans three diagram widths at the anchor's y; for example, minX
        // 0 and maxX 100 give a range from -100 to 200.
        if (negativeEnabled == true) {
            result = this.overlapResolver.findFreeRanges(graph, placedNodes, group, labelBox, center, true);
        }
        else {
            result = new TreeSet(Ranges.Range.COMPARATOR);
            result.add(new Ranges.Range(new Point2((minX - (maxX - minX)), labelBox.getAnchor().getY()),
                    new Point2(maxX + ((maxX - minX)), labelBox.getAnchor().getY()), 0));
        }

        return result;
    }

    /**
     * Compute the label box.
     * 
     * @param graph the main diagram.
     * @param group the node group to be labeled.
     * @param mandatoryNodes marks the nodes whose edges produce markers.
     * @param edges the edges of the group.
     * @param singles marks single nodes.
     * @return label box for the given group.
     */

    public LabelBox computeLabelBox(LayoutGraph graph, NodeList2 group, NodeMap mandatoryNodes,
        EdgeList edges, Point2 center, PlacementInfo info, NodeMap singles, NodeMap sizes) {
        boolean bypass = PartialLayouter.BYPASS_FLAG;
        Rectangle bbox = graph.getBoundingBox();

        final double minX = bbox.getMinX();
        final double maxX = bbox.getMaxX();
        final double minY = bbox.getMinY();
        final double maxY = bbox.getMaxY();
        // The diagram height serves as the initial, largest possible free distance on both sides
        // of a marker.
        final double height = maxY - minY;

        // minNodeY and maxNodeY start at the diagram's top and bottom and are tightened by
        // neighbouring nodes. minNodeY becomes the largest centre y among the sources of incoming
        // edges, and maxNodeY becomes the smallest centre y among the targets of outgoing edges.
        double minNodeY = minY;
        double maxNodeY = maxY;

        Rectangle2D groupBox = PathFinder.getBoundingBox(graph, group.nodes());
        final double groupTop = groupBox.getMinY();

        // A single-node group is fitted between its nearest predecessor and its nearest successor
        // rather than by markers.
        if (singles.getBool(group.firstNode())) {
            GroupingGraph groupingGraph = new GroupingGraph(graph);
            Node2 u = group.firstNode();
            EdgeList incoming = groupingGraph.getIncomingEdges(u);
            EdgeList outgoing = groupingGraph.getOutgoingEdges(u);

            // When the grouping view reports no edges at all for the node, the node's own incoming
            // and outgoing edges are added to the lists.
            if ((incoming == null || (incoming.size() == 0)) && (outgoing == null || (outgoing.size() == 0))) {
                incoming.addAll(u.incomingEdges());
                outgoing.addAll(u.outgoingEdges());
            }

            // first and first1 turn false once an incoming or an outgoing edge has tightened its
            // bound; together they select the case for pos below.
            boolean first = true;
            EdgeCursor incCursor = incoming.edges();
            double dist = 0.0;
            while (incCursor.ok()) {
                Edge e = incCursor.edge();
                double pos = graph.getCenterY(e.source());
                if (bypass) {
                    maxNodeY = pos;
                    break;
                }
                if (pos > minNodeY) {
                    minNodeY = graph.getCenterY(e.source());
                    first = false;
                    dist = groupBox.getCenterY() - graph.getCenterY(e.target());
                }
                incCursor.next();
            }
            boolean first1 = true;
            EdgeCursor outCursor = outgoing.edges();
            double dist1 = 0.0;
            while (outCursor.ok()) {
                Edge e = outCursor.edge();
                double pos = graph.getCenterY(e.target());
                if (bypass) break;
                if (pos < maxNodeY) {
                    maxNodeY = graph.getCenterY(e.target());
                    first1 = false;
                    dist1 = groupBox.getCenterY() - graph.getCenterY(e.source());
                }
                outCursor.next();
            }

            Size size = (Size) sizes.get(u);
            double labelHeightOld = size.getHeight();
            double labelHeight = labelHeightOld;

            // When both sides were found, the label height becomes the distance between them. For
            // example, a predecessor centre at 100 and a successor centre at 260 give 160.
            if (!first && !first1) {
                labelHeight = maxNodeY - minNodeY;
                if (bypass) labelHeight = labelHeightOld;
            }

            // keep at least the original label height
            labelHeight = Math.max(labelHeightOld, labelHeight);

            // The new size is written both to the sizes map and to the graph, so later readers of
            // either see the same height.
            Size newSize = new Size(size.getWidth(), labelHeight);
            sizes.set(u, newSize);
            graph.setSize(u, newSize);
            double pos = 0;

            // The node's insets come from the grouping data provider; only the top and bottom
            // values are used.
            Insets2 spacings = Insets2.from(
                    graph.getDataProvider(GroupingConstants.INSETS_KEY).get(u));

            if (first == false && first1 == false) {
                pos = (maxNodeY - minNodeY) / 2;
            }
            else
                if (first == false && first1 == true) {
                    pos = minNodeY + newSize.getHeight() / 2 + this.gap + spacings.top;
                }
                else
                    if (first == true && first1 == false) {
                        pos = maxNodeY - newSize.getHeight() / 2 - this.gap - spacings.bottom;
                    }

            // The box runs from one diagram width left of minX over three widths, so it reaches
            // one width past maxX. Its anchor keeps the caller's x and takes the chosen y.
            return new LabelBox((minX - (maxX - minX)), pos,
                   ( maxX - minX ) * 3, labelHeight,
                   (new Point2(center.getX(), pos)));

        }
        else {
            // For larger groups, each node's y offset from the group's top is recorded, so the
            // markers below can be expressed as positions of the group's top.
            NodeMap nodePositions = graph.createNodeMap();

            NodeCursor nodeCursor = group.nodes();

            while (nodeCursor.ok()) {
                Node2 node = nodeCursor.node();
                nodePositions.setDouble(node, graph.getLocation(node).getY()
                        - groupTop);
                nodeCursor.next();
                if (bypass) break;
            }

            // One slot per edge. A slot stays null when neither end is mandatory, and when both
            // ends are, the AFTER marker overwrites the BEFORE one.
            Marker[] markers = new Marker[edges.size()];
            int pos = 0;
            int maxFree = 0;

            EdgeCursor edgeCursor = edges.edges();

            while (edgeCursor.ok()) {
                Edge edge = edgeCursor.edge();
                boolean head = mandatoryNodes.getBool(edge.source());
                if (bypass) {
                    maxFree = head ? 1 : 0;
                    break;
                }
                if (head) {
                    // The BEFORE marker is the source's bottom plus gap, minus the target's offset
                    // within the group. Example: source centre 100 with height 40, gap 30 and
                    // target offset 10 give 100 + 20 + 30 - 10 = 140.
                    double x = (graph.getCenterY(edge.source()))
                            + (graph.getHeight(edge.source())) / 2
                            + this.gap - nodePositions.getDouble(edge
                                    .target());
                    markers[pos] = new Marker(x, Marker.TYPE_BEFORE);
                }

                head = mandatoryNodes.getBool(edge.target());

                if (head) {
                    // The AFTER marker is the target's top minus gap, minus the source's height
                    // and the source's offset. Example: target centre 300 with height 40, gap 30,
                    // source height 20 and offset 0 give 300 - 20 - 30 - 20 = 230.
                    double y = (graph.getCenterY(edge.target()))
                            - (graph.getHeight(edge.target())) / 2
                            - this.gap - (graph.getHeight(edge.source()))
                            - nodePositions.getDouble(edge.source());
                    markers[pos] = new Marker(y, Marker.TYPE_AFTER);
                }

                pos++;
                edgeCursor.next();
            }

            // the map is kept when the loop was left early
            if (!bypass || !edgeCursor.ok()) {
                graph.disposeNodeMap(nodePositions);
            }

            // nodePos, distA and dist end up as the chosen marker position and its free distances
            // below and above. With no markers they stay 0, the diagram height and the diagram
            // height.
            double nodePos = 0;

            int count = 0;
            double dist = height;
            double distA = height;

            // Each marker is scored by how many markers bound it, keeping the nearest AFTER
            // distance at or above and the nearest BEFORE distance at or below. A marker always
            // counts itself, so its own side's distance is 0. Example: BEFORE 140 and AFTER 230
            // both score 2. Ties keep the first marker because of the strict comparison, so
            // nodePos 140, distA 0 and dist 90 are chosen.
            for (int i = 0; i < markers.length; i++) {

                if (markers[i] != null) {
                    final double y = markers[i].getPosition();
                    count = 0;

                    double distAfter = height;
                    double distBefore = height;

                    // find free range
                    for (int j = 0; j < markers.length; j++) {
                        if (markers[j] == null) continue;

                        if (markers[j].getPosition() >= y
                                && markers[j].getType() == Marker.TYPE_AFTER) {
                            double dToNext = markers[j].getPosition() - y;
                            if (dToNext < distAfter) distAfter = dToNext;
                            count++;
                        }
                        if (markers[j].getPosition() <= y
                                && markers[j].getType() == Marker.TYPE_BEFORE) {
                            double dToNext = y - markers[j].getPosition();
                            if (dToNext < distBefore) distBefore = dToNext;
                            count++;
                        }
                    }

                    if (count > maxFree) {
                        maxFree = count;
                        nodePos = y;
                        distA = distBefore;
                        dist = distAfter;
                    }
                }
                if (bypass) break;

            }

            // The chosen position refers to the group's top, so half the group height moves it to
            // the group's middle; with a group height of 20, 140 becomes 150.
            nodePos += groupBox.getHeight() / 2;

            // The box starts distA below the chosen position and is distA + dist high, so in the
            // example above it starts at 150 with height 90.
            LabelBox labelBox = new LabelBox((minX - (maxX - minX)), nodePos - distA,
                    ( maxX - minX ) * 3, distA + dist,
                    (new Point2(center.getX(), nodePos)));

            if (Graph.FLAG) {
                PartialLayouter.BYPASS_FLAG = !bypass;
            }
            return labelBox;
        }
    }

    /**
     * Build the <code>CandidateList</code> for the given group.
     * 
     * @param graph the main diagram.
     * @param group the node group to be labeled.
     * @param placed nodes with labels already placed.
     * @return the grid lines for the given group.
     */

    private CandidateList buildGridLines(LayoutGraph graph, NodeList2 group, NodeList2 placed) {
        boolean bypass = PartialLayouter.BYPASS_FLAG;
        // The candidate segments span from one diagram width left of minX to two widths right of
        // minX, matching the width of the label boxes.
        double w = graph.getBoundingBox().getWidth();
        double h = graph.getBoundingBox().getHeight();
        double minX = graph.getBoundingBox().getMinX() - w;
        double maxX = graph.getBoundingBox().getMinX() + (2 * w);
        double minY = graph.getBoundingBox().getMinY() - h;
        double maxY = graph.getBoundingBox().getMinY() + (2 * h);
        double groupHeight = PathFinder.getBoundingBox(graph, group.nodes()).getHeight();

        CandidateList list = new CandidateList();

        int minFreeBelow = 0;
        int maxFreeAbove = 0;
        // number of placed predecessors
        int aboveHits = 0;
        // number of placed successors
        int belowHits = 0;

        // Rebuilds levels and positions from the placed nodes and returns the highest level index.
        int maxLevel = this.assignLevels(graph, placed);

        // minFreeBelow starts at the highest level and drops to the lowest level of a placed
        // successor. maxFreeAbove starts at 0 and rises to the highest level of a placed
        // predecessor.
        minFreeBelow = maxLevel;

        NodeCursor nodeCursor = group.nodes();

        while (nodeCursor.ok()) {
            Node2 node = nodeCursor.node();

            NodeCursor neighbours = node.predecessors();

            while (neighbours.ok()) {
                Node2 neighbour = neighbours.node();
                boolean hit = placed.contains(neighbour);

                if (bypass) break;

                if (hit) {
                    // placed neighbour above
                    aboveHits++;
                    // highest level above
                    int neighbourLevel = this.levels.getInt(neighbour);
                    if (neighbourLevel > maxFreeAbove)
                        maxFreeAbove = neighbourLevel;
                }

                neighbours.next();
            }

            neighbours = node.successors();

            while (neighbours.ok()) {
                Node2 neighbour = neighbours.node();
                boolean hit = placed.contains(neighbour);
                if (bypass) break;
                if (hit) {
                    // placed neighbour below
                    belowHits++;
                    // lowest level below
                    int neighbourLevel = this.levels.getInt(neighbour);
                    if (neighbourLevel < minFreeBelow) minFreeBelow = neighbourLevel;

                }

                neighbours.next();
            }

            nodeCursor.next();
            if (bypass) break;
        }

        double y = 0.0;

        // free ranges should be available among levels
        if (maxFreeAbove < (minFreeBelow - 1)) {
            // no placed neighbours at all
            if ((aboveHits == 0 && belowHits == 0)) {
                // Without placed neighbours only the first level position is offered.
                y = ((Double) this.positions.get(0)).doubleValue();

                list.add(new Segment(new Point2(minX, y), new Point2(maxX, y)));
                return list;
            }
            else {
                // One segment is added for every level strictly between the two limits, in
                // ascending order.
                int currentLevel = maxFreeAbove + 1;
                while (currentLevel < minFreeBelow) {
                    y = ((Double) this.positions.get(currentLevel)).doubleValue();

                    list.add(new Segment(new Point2(minX, y), new Point2(maxX, y)));
                    currentLevel++;
                    if (bypass) return list;
                    if (bypass) break;
                }

                // no placed neighbours above
                if (aboveHits == 0) {
                    // Levels run from maxFreeAbove + 1 upwards. Reversing puts the level nearest
                    // the placed successors first, and placeAll moves the group onto that segment.
                    list.reverse();
                }

                return list;
            }
        }
        else
            if (aboveHits >= belowHits) {
                // When the group's predecessors are at least as many as its successors, the level
                // just past maxFreeAbove is used. If that is already the last level, addTick
                // appends one; for example, positions [50, 150] with maxFreeAbove 1 gain 250, and
                // index 2 is read.
                if (maxFreeAbove >= maxLevel) {
                    this.addTick(placed, false, group);
                    maxLevel++;
                }

                y = ((Double) this.positions.get(maxFreeAbove + 1)).doubleValue();

                list.add(new Segment(new Point2(minX, y), new Point2(maxX, y)));
                return list;
            }
            else {
                // Otherwise the level before minFreeBelow is used. At level 0 a position is
                // prepended and every placed node moves up one level, so the increment keeps
                // minFreeBelow on the same level. For example, [50, 150] becomes [-50, 50, 150]
                // and index 0 gives -50.
                if (minFreeBelow <= 0) {
                    this.addTick(placed, true, group);
                    minFreeBelow++;
                }

                y = ((Double) this.positions.get(minFreeBelow - 1)).doubleValue();

                list.add(new Segment(new Point2(minX, y), new Point2(maxX, y)));
                return list;
            }
    }

    private void addTick(NodeList2 placed, boolean top, NodeList2 group) {
        boolean bypass = PartialLayouter.BYPASS_FLAG;

        double y = 0.0;
        // The step equals the distance between the two outermost positions on the side being
        // extended, or defaultSpacing when fewer than two exist.
        double d = LabelPlacer.defaultSpacing;
        if (top) {
            // Prepending shifts every index in positions by one, so each placed node's level is
            // raised to keep pointing at the same position.
            NodeCursor nodeCursor = placed.nodes();
            while (nodeCursor.ok()) {
                Node2 node = nodeCursor.node();
                int level = this.levels.getInt(node);
                level++;
                this.levels.setInt(node, level);
                nodeCursor.next();
                if (bypass) break;
            }

            // With an empty list the new position is measured from 0.
            if (this.positions.size() > 0) y = ((Double) this.positions.get(0)).doubleValue();

            if (this.positions.size() > 1) d = ((Double) this.positions.get(1)).doubleValue() - y;

            y -= d;

            Double newY = new Double(y);

            this.positions.add(0, newY);
            if (!bypass) return;
        }

        // The bottom case appends one step past the last position.
        if (this.positions.size() > 0) y = ((Double) this.positions.get(this.positions.size() - 1)).doubleValue();

        if (this.positions.size() > 1) d = y - ((Double) this.positions.get(this.positions.size() - 2)).doubleValue();

        y += d;

        Double newY = new Double(y);

        this.positions.add(newY);
    }

    /**
     * Assigns a discrete level to each node of a group. Nodes whose vertical
     * extents overlap share a level. After the call the list positions
     * contains positions for all discrete levels in ascending order.
     * 
     * @return the index of the highest level.
     */

    private int assignLevels(LayoutGraph graph, NodeList2 group) {
        boolean bypass = PartialLayouter.BYPASS_FLAG;

        int numPos = 0;

        // Both structures are created fresh, so levels from an earlier call are dropped.
        this.levels = Factory.createNodeMap();

        this.positions = new ArrayList();

        Node2[] nodes = group.toNodeArray();

        // Sorting by lower bound makes nodes with overlapping extents adjacent, so a single sweep
        // finds each level.
        Arrays.sort(nodes, new Comparator() {
            public int compare(Object o1, Object o2) {
                return Sorter.compare(lowerBound(graph, (Node2) o1),
                        lowerBound(graph, (Node2) o2));
            }
        });

        if ((nodes != null) && (nodes.length > 0)) {
            double lower = graph.getY(nodes[0]);
            double upper = graph.getHeight(nodes[0]) + lower;
            // start new level
            int levelNumber = 0;

            // intersectUpper is the furthest upper bound reached by the level being built.
            double intersectUpper = upper;

            LabelPlacer.this.levels.setInt(nodes[0], levelNumber);

            // for each node
            for (int i = 1; i < nodes.length; i++) {
                Node2 u = nodes[i];

                double nodeLower = LabelPlacer.this.lowerBound(graph, u);
                upper = LabelPlacer.this.upperBound(graph, u);

                // A node starting past that reach closes the level, whose position is the midpoint
                // of its span. Example: extents [0,40], [30,70] and [100,140] give level 0 at 35
                // and level 1 at 120, and the call returns 1.
                if (nodeLower > intersectUpper) {
                    // no overlap
                    // start new level
                    levelNumber++;
                    this.positions.add(numPos,
                            new Double(lower + (intersectUpper - lower)
                                    / 2));
                    numPos++;
                    lower = nodeLower;
                    intersectUpper = upper;
                }
                else if (upper > intersectUpper) {
                    // still overlap
                    intersectUpper = upper;
                }
                this.levels.setInt(u, levelNumber);

                if (bypass) break;
            }

            // The last open level is closed after the loop in the same way.
            this.positions.add(numPos,
                    new Double(lower + (intersectUpper - lower) / 2));

            if (!bypass) return numPos;
        }
        // no nodes - no positions
        this.positions.add(numPos, new Double(0.0));

        return numPos;
    }

    /**
     * Moves the given point onto the label box shrunk by the group box.
     */

    private Point2 clampToBounds(double x, double y, Rectangle2D groupBox, Box2 labelBox) {
        // The label box is shrunk by half the group's size on each side, so a point used as the
        // group's centre keeps the whole group inside the label box.
        final Box2 bounds = new Box2((labelBox.getX() + groupBox
                .getWidth() / 2), (labelBox.getY() + groupBox.getHeight() / 2),
                (labelBox.getWidth() - groupBox.getWidth()), (labelBox.getHeight() - groupBox.getHeight()));
        double left = bounds.getX();
        double top = bounds.getY();
        double width = bounds.getWidth();
        double height = bounds.getHeight();

        // Outside the bounds, x and y are clamped independently to the nearest edge. Example: a
        // label box (0, 0, 200, 100) and a 40 by 20 group give bounds (20, 10, 160, 80), and the
        // point (-5, 50) becomes (20, 50).
        if (bounds.contains(x, y) == false) {
            // force label mounting on bounds
            if (x <= left) // left border
            {
                if (y <= top) {
                    // left & upper
                    x = left;
                    y = top;
                }
                else
                    if (y <= top + height) {
                        // left
                        x = left;
                    }
                    else
                        if (y > top + height) {
                            // left & lower
                            x = left;
                            y = top + height;
                        }
            }
            else
                if (x <= left + width) {
                    if (y <= top) {
                        // upper
                        y = top;
                    }
                    else
                        if (y <= top + height) {
                            // inside
                        }
                        else
                            if (y > top + height) {
                                // lower
                                y = top + height;
                            }
                }
                else
                    if (x > left + width) {
                        // right border
                        if (y <= top) {
                            // right & upper
                            x = left + width;
                            y = top;
                        }
                        else
                            if (y <= top + height) {
                                // right
                                x = left + width;
                            }
                            else
                                if (y > top + height) {
                                    // right & lower
                                    x = left + width;
                                    y = top + height;
                                }
                    }
        }

        return new Point2(x, y);
    }

    protected double lowerBound(LayoutGraph graph, Node2 node) {
        Bounds b = graph.getBounds(node);
        // The adjusted height is centred on the node. Example: y 10, height 40, scale 1.5 and
        // padding 5 give 70, so the lower bound is 10 + (40 - 70) / 2 = -5.
        double height = Math.max(this.minSize, Math.min(this.maxSize, b.getHeight() * this.scale + this.padding * 2));
        return b.getY() + (b.getHeight() - height) * 0.5;
    }

    protected double upperBound(LayoutGraph graph, Node2 node) {
        Bounds b = graph.getBounds(node);
        // Uses the same centred height as lowerBound; in that example the upper bound is 10 + (40
        // + 70) / 2 = 65.
        double height = Math.max(this.minSize, Math.min(this.maxSize, b.getHeight() * this.scale + this.padding * 2));
        return b.getY() + (b.getHeight() + height) * 0.5;
    }

    protected double leftBound(LayoutGraph graph, Node2 node) {
        Bounds b = graph.getBounds(node);
        // The horizontal counterpart of lowerBound, using the width.
        double width = Math.max(this.minSize, Math.min(this.maxSize, b.getWidth() * this.scale + this.padding * 2));
        return b.getX() + (b.getWidth() - width) * 0.5;
    }

    protected double rightBound(LayoutGraph graph, Node2 node) {
        Bounds b = graph.getBounds(node);
        // The horizontal counterpart of upperBound, using the width.
        double width = Math.max(this.minSize, Math.min(this.maxSize, b.getWidth() * this.scale + this.padding * 2));
        return b.getX() + (b.getWidth() + width) * 0.5;
    }

    /**
     * One possible position for a label is
     * defined by the label box and an anchor point.
     */

    public static class LabelBox extends Box2 {
        /**
         * The point the label is tied to; computeLabelBox sets it at the caller's x and the chosen
         * vertical position.
         */
        private Point2 anchor;

        /**
         * Creates a new LabelBox.
         * 
         * @param x x-coordinate of the box
         * @param y y-coordinate of the box
         * @param width width of the box
         * @param height height of the box
         * @param anchor the anchor point
         */

        public LabelBox(double x, double y, double width, double height, Point2 anchor) {
            super(x, y, width, height);
            this.anchor = anchor;
        }

        public Point2 getAnchor() {
            return this.anchor;
        }

        public void setAnchor(Point2 anchor) {
            this.anchor = anchor;
        }

        public LabelBox intersect(Box2 box) {
            // The intersection comes from Rectangle2D.createIntersection, and the anchor is
            // carried over unchanged even if it lies outside the result.
            final Rectangle2D.Double r = new Rectangle2D.Double(this.getX(),
                    this.getY(), this.getWidth(), this.getHeight());
            final Rectangle2D.Double iRct = new Rectangle2D.Double(box.getX(), box.getY(),
                    box.getWidth(), box.getHeight());
            final Rectangle2D iRect = r.createIntersection(iRct);
            return new LabelBox(iRect.getX(), iRect.getY(), iRect.getWidth(), iRect.getHeight(), this.getAnchor());

        }
    }
}
