package com.welneria.obf.router.bus;

import com.welneria.obf.diagram.geom.Box2;
import com.welneria.obf.diagram.geom.Point2;
import com.welneria.obf.diagram.geom.Segment;
import com.welneria.obf.diagram.geom.Size;
import com.welneria.obf.diagram.geom.Vector2;
import com.welneria.obf.diagram.graph.CandidateList;
import com.welneria.obf.diagram.graph.DataProvider;
import com.welneria.obf.diagram.graph.DebugInfo;
import com.welneria.obf.diagram.graph.Edge;
import com.welneria.obf.diagram.graph.EdgeCursor;
import com.welneria.obf.diagram.graph.EdgeList;
import com.welneria.obf.diagram.graph.EdgeMap;
import com.welneria.obf.diagram.graph.Graph;
import com.welneria.obf.diagram.graph.ListCell;
import com.welneria.obf.diagram.graph.Node2;
import com.welneria.obf.diagram.graph.NodeCursor;
import com.welneria.obf.diagram.graph.NodeList2;
import com.welneria.obf.diagram.graph.NodeMap;
import com.welneria.obf.diagram.graph.ObjectCursor;
import com.welneria.labeling.placement.AbstractLayouter;
import com.welneria.labeling.placement.BendSimplifier;
import com.welneria.labeling.placement.Bounds;
import com.welneria.labeling.placement.CoreLayouter;
import com.welneria.labeling.placement.LayoutGraph;
import com.welneria.obf.diagram.layout.PathClipper;
import com.welneria.labeling.placement.PortRoute;
import com.welneria.labeling.placement.StepFactory;
import com.welneria.obf.diagram.util.EdgeCollector;
import com.welneria.obf.diagram.util.Factory;
import com.welneria.obf.diagram.util.Sorter;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public class BusRouter extends AbstractLayouter {
    @SuppressWarnings("unused")
    static final boolean DEBUG = false;

    public static final byte SCOPE_ALL_NODES = 0;
    public static final byte SCOPE_SELECTED_NODES = 1;

    /**
     * Data provider key for the edge descriptors that assign the edges to buses.
     */
    public static final Object EDGE_DESCRIPTOR_KEY = "y.layout.router.BusRouter.EDGE_DESCRIPTOR_DPKEY";

    /**
     * Default data provider key that selects the edges to route when the scope is
     * {@link #SCOPE_SELECTED_NODES}.
     */
    public static final Object EDGE_SUBSET_KEY = "y.layout.router.BusRouter.EDGE_SUBSET_DPKEY";

    private static final String SIMPLE_ROUTING_KEY = "y.layout.router.BusRouter.SIMPLE_ROUTING_EDGE_DPKEY";

    private static final int[] TRACK_DIRECTIONS = {1, 4, 2, 8};

    static final String DEBUG_KEY = "y.layout.router.BusRouter.DEBUG_INFO_DPKEY";
    static final int SINGLE_TRACK = 1;
    static final int TRIPLE_TRACK = 3;

    static final double EPSILON = Math.pow(0.1, 4);

    /**
     * Computes the port candidates of the tracks along the sides of the bus nodes.
     */
    class TrackPlacer {
        /**
         * Whether the tracks are placed symmetrically around the center and their counts are made odd.
         */
        private boolean centerPC = true;
        /**
         * The maximum number of tracks placed along one side of a node.
         */
        private int minTLCount = 20;
        /**
         * The number of tracks requested per backbone at a node.
         */
        private int tlMultiplicity = 3;

        void addPortCandidates(final Bus bus) {
            final LayoutGraph graph = bus.getGraph();
            final DataProvider candidates = graph.getDataProvider(PortRoute.DP_KEY);

            for (NodeCursor t = bus.getNodeCursor(); t.valid(); t.next()) {
                final Node2 current = t.node();
                final int degree = bus.getBackbonesAt(t.node()).size();

                int quadrants = 0;

                final PortRoute route = new PortRoute();
                if (candidates != null && candidates.get(current) != null) {
                    for (Iterator i = ((PortRoute) candidates.get(current)).entries(); i.hasNext();) {
                        final StepFactory step = ((PortRoute.Entry) i.next()).getCandidate();
                        // A fixed candidate, or any candidate at a node with at most one backbone,
                        // is kept as it is; otherwise only its direction is kept, so that tracks
                        // are generated on that side instead.
                        if (step.isFixed() || degree <= 1) {
                            route.add(step, 1);
                        } else {
                            quadrants |= step.getDirection();
                        }
                    }
                } else {
                    // all sides
                    quadrants = 255;
                }

                // Tracks are generated only where several backbones meet at the node; each
                // backbone asks for tlMultiplicity tracks, so 2 backbones with the default 3
                // request 6.
                if (degree > 1) {
                    addTrackCandidates(graph, current, degree * tlMultiplicity, quadrants, route);
                }
                bus.setPortCandidates(current, route);
            }
        }

        void addTrackCandidates(final LayoutGraph graph, final Node2 node, final int availableTracks, final int quadrants, final PortRoute route) {
            final List fixedSegments = new ArrayList();
            LineSegment segment;

            for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                segment = segmentFromPorts(graph.getPath(edge).points(), true);
                if (segment == null) {
                    continue;
                }

                fixedSegments.add(BusRouter.roundSegment(segment));
            }

            for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                segment = segmentFromPorts(graph.getPath(edge).points(), false);
                if (segment == null) {
                    continue;
                }

                fixedSegments.add(BusRouter.roundSegment(segment));
            }

            final Bounds bounds = graph.getBounds(node);
            final Point2 nodeLocation = graph.getCenter(node);
            final LineSegment[] boundSegments = rectangleEdges(bounds);

            for (int i = 0; i < boundSegments.length; ++i) {
                // TRACK_DIRECTIONS is indexed in the order of rectangleEdges (top, right, bottom,
                // left), so bit i of quadrants enables side i; the value 255 enables all four.
                if ((TRACK_DIRECTIONS[i] & quadrants) == 0) {
                    continue;
                }

                final LineSegment trackSegment = BusRouter.roundSegment(boundSegments[i]);
                final boolean horizontal = trackSegment.getY1() == trackSegment.getY2();
                // Offset of this side from the node center across the side; for a top side at y=0
                // of a node centered at y=20 this is -20, and it becomes the fixed coordinate of
                // every candidate on that side.
                final double offset = -pointCoordinateOf(nodeLocation, !horizontal) + pointCoordinateOf(trackSegment.start(), !horizontal);
                final double maxCoord = BusRouter.roundToThreeDecimals(pointCoordinateOf(trackSegment.end(), horizontal));
                final double minCoord = BusRouter.roundToThreeDecimals(pointCoordinateOf(trackSegment.start(), horizontal));
                // The 0.2 tolerance is spread over the side length, so a track's safety margin
                // grows from 0.2 at the node center by 0.2 per half side length of distance; e.g.
                // on a side from 0 to 100 with the center at 50, a track at 100 gets 0.002 * 50 +
                // 0.2 = 0.3.
                final double d = 0.2 / (maxCoord - minCoord);

                for (final Iterator j = computeTrackLocations(availableTracks, BusRouter.intersectionCoords(trackSegment, fixedSegments), minCoord, maxCoord, horizontal).iterator(); j.hasNext();) {
                    // Track positions are turned from absolute coordinates into offsets from the
                    // node center, because the port candidates are expressed relative to the
                    // center.
                    final double tlX = (Double) j.next() - pointCoordinateOf(nodeLocation, horizontal);
                    final double safety = d * Math.abs(tlX) + 0.2;

                    if (horizontal) {
                        route.add(StepFactory.create(tlX, offset, TRACK_DIRECTIONS[i], safety), 1);
                    } else {
                        route.add(StepFactory.create(offset, tlX, TRACK_DIRECTIONS[i], safety), 1);
                    }
                }
            }
        }

        private ArrayList computeTrackLocations(final int totalRequested, final double[] notCPCForbidden, final double min, final double max, final boolean isHorizontal) {
            final int[] spacePerSlot = countSlotCapacities(notCPCForbidden, min, max, isHorizontal);
            int maxTotal = 0;

            for (int i = 0; i < spacePerSlot.length; ++i) {
                maxTotal += spacePerSlot[i];
            }

            // The number placed is capped by the free room, by minTLCount and by the request; e.g.
            // room 40, minTLCount 20 and request 6 gives 6.
            int remainingTotal = Math.min(maxTotal, Math.min(minTLCount, totalRequested));
            final ArrayList locations = new ArrayList(remainingTotal);

            double lowerNCPC = min;

            for (int i = 0; i < notCPCForbidden.length && maxTotal > 0; ++i) {
                final double higherNCPC = notCPCForbidden[i];

                // Each gap between fixed crossings gets a share of the remaining tracks
                // proportional to its capacity, rounded up; e.g. 6 remaining with capacities 3 of
                // 9 gives ceil(18 / 9) = 2.
                int space = (int) Math.ceil((double) (remainingTotal * spacePerSlot[i]) / maxTotal);

                // With centered placement an even share is raised to the next odd number so that
                // one track can sit on the gap center with pairs around it.
                if (centerPC && (space & 1) == 0) {
                    space++;
                }

                // The gap ends one minimum spacing before the next fixed crossing, and the next
                // gap starts one spacing after it, so no track touches a fixed segment.
                final Collection subLocations = placeTracks(space, lowerNCPC, higherNCPC - getMinSpacing(), isHorizontal);
                locations.addAll(subLocations);
                remainingTotal -= subLocations.size();
                // Removing the used capacity from maxTotal keeps the proportional split of the
                // later gaps based only on the gaps still left; the loop stops once maxTotal
                // reaches zero.
                maxTotal -= spacePerSlot[i];
                lowerNCPC = higherNCPC + getMinSpacing();
            }

            // The last gap, after the final crossing up to max, takes all tracks still unplaced,
            // which may be fewer than its share if earlier gaps were rounded up.
            locations.addAll(placeTracks(remainingTotal, lowerNCPC, max, isHorizontal));
            return locations;
        }

        ArrayList placeTracks(int space, double lowerNCPC, final double higherNCPC, final boolean isHorizontal) {
            // An empty or reversed interval, or a request of zero or fewer tracks, yields no
            // locations.
            if (higherNCPC < lowerNCPC || space <= 0) {
                return new ArrayList(1);
            }

            final ArrayList locations = new ArrayList(space);

            if (isStrictRouting()) {
                final int origin = (int) (isHorizontal ? settings.getGridOrigin().getX() : settings.getGridOrigin().getY());
                final double[] spacing = gridBounds(lowerNCPC, higherNCPC, isHorizontal);
                final double minSpacing = spacing[0];
                final double lowerStrict = spacing[1];
                final double higherStrict = spacing[2];
                if (higherStrict < lowerStrict) {
                    return locations;
                }

                final int possibilities = countTracks(lowerNCPC, higherNCPC, isHorizontal);

                if (centerPC) {
                    final double center = BusRouter.snapWithin(0.5 * (lowerNCPC + higherNCPC), origin, getGridSpacing(), lowerStrict, higherStrict);
                    if (Double.isNaN(center)) {
                        return locations;
                    }

                    locations.add(new Double(center));
                    // The step between centered grid tracks is the grid spacing scaled so that the
                    // tracks on each side spread over the half range; e.g. 9 possible positions
                    // and 3 requested gives floor(4 / 1) = 4 steps.
                    final double factor = space == 1 ? minSpacing : minSpacing * Math.max(1, Math.floor(Math.floor(0.5 * (possibilities - 1)) / Math.ceil(0.5 * (space - 1))));

                    // Tracks are added alternately below and above the center, and the loop ends
                    // when enough are placed or both sides have left the interval.
                    for (int i = 1; true; ++i) {
                        if (locations.size() >= space) {
                            return locations;
                        }

                        final double lower = center - factor * i;
                        if (lowerNCPC <= lower) {
                            locations.add(new Double(Math.floor(lower + 0.5)));
                        }

                        final double higher = center + factor * i;
                        if (higher <= higherNCPC && locations.size() < space) {
                            locations.add(new Double(Math.floor(higher + 0.5)));
                        }

                        // Once both the lower and the higher step are outside the interval no
                        // further track can fit, which ends an otherwise unbounded loop.
                        if (lower < lowerNCPC && higherNCPC < higher) {
                            return locations;
                        }
                    }
                } else {
                    // Without centering, grid tracks start at the lowest grid line and use an even
                    // step; e.g. 9 possible positions and 3 requested gives a step of 4 grid
                    // spacings.
                    final double factor = space == 1 ? minSpacing : minSpacing * Math.max(1, Math.floor((double) (possibilities - 1) / (space - 1)));
                    double loc = lowerStrict;

                    while (locations.size() < space && loc <= higherStrict) {
                        locations.add(new Double(Math.floor(loc + 0.5)));
                        loc += factor;
                    }
                    return locations;
                }
            }

            // In the non-grid case the bounds are rounded outward to whole units before the tracks
            // are spread.
            lowerNCPC = BusRouter.floorToUnit(lowerNCPC);
            final double higherCPC = BusRouter.ceilToUnit(higherNCPC);

            if (centerPC) {
                final double loc = 0.5 * (lowerNCPC + higherCPC);
                locations.add(new Double(BusRouter.roundToUnit(loc)));
                // The step is the interval length divided by the request but never less than the
                // minimum spacing; e.g. range 0..30 with 3 tracks gives max(10, 5) = 10.
                final double factor = Math.max(Math.floor((higherCPC - lowerNCPC) / space), getMinSpacing());
                final double half = 0.5 * (higherCPC - lowerNCPC);
                double offset = factor;

                while (true) {
                    // Centered tracks stop at half the interval length from the center so that
                    // none is placed outside it.
                    if (locations.size() >= space || !(offset <= half)) {
                        return locations;
                    }

                    locations.add(new Double(BusRouter.roundToUnit(loc + offset)));
                    if (locations.size() < space) {
                        locations.add(new Double(BusRouter.roundToUnit(loc - offset)));
                    }

                    offset += factor;
                }
            } else {
                // With a single track the step only has to end the loop, since the loop adds
                // tracks until it passes the higher bound.
                final double factor = space == 1 ? getMinSpacing() : Math.max(Math.floor((higherCPC - lowerNCPC) / (space - 1)), getMinSpacing());
                // Half of the leftover length that does not fill a whole step is placed before the
                // first track, which centers the row; e.g. range 0..25 with step 10 starts at 2.5.
                double loc = lowerNCPC + 0.5 * BusRouter.roundToUnit((higherCPC - lowerNCPC) % factor);

                // This loop is bounded by the interval rather than by space, so it can return more
                // locations than requested.
                while (loc <= higherCPC) {
                    locations.add(new Double(BusRouter.roundToUnit(loc)));
                    loc += factor;
                }
            }

            return locations;
        }

        /**
         * Returns one capacity per gap, so the array has one more entry than there are crossing
         * coordinates; the last entry is the gap after the final crossing.
         */
        int[] countSlotCapacities(double[] notCPCForbidden, double min, double max, boolean isHorizontal) {
            // A separation of at least 1 keeps the gaps apart even when the minimum spacing is 0.
            final double minSep = Math.max(getMinSpacing(), 1.0);
            final int[] spacePerSlot = new int[notCPCForbidden.length + 1];
            double lowerNCPC = min;

            for (int i = 0; i < notCPCForbidden.length; ++i) {
                final double higherNCPC = notCPCForbidden[i];

                // The crossing coordinates are used in the given order, so they are expected in
                // increasing order along the side.
                spacePerSlot[i] += countTracks(lowerNCPC, higherNCPC - minSep, isHorizontal);
                lowerNCPC = higherNCPC + minSep;
            }

            spacePerSlot[spacePerSlot.length - 1] += countTracks(lowerNCPC, max, isHorizontal);
            return spacePerSlot;
        }

        int countTracks(double min, double max, boolean isHorizontal) {
            if (max < min) {
                return 0;
            }

            if (isStrictRouting()) {
                final double[] spacing = gridBounds(min, max, isHorizontal);
                final double minSpacing = spacing[0];
                final double lowerStrict = spacing[1];
                final double higherStrict = spacing[2];
                if (higherStrict < lowerStrict) {
                    return 0;
                }

                if (centerPC) {
                    double loc = BusRouter.snapWithin(0.5 * (min + max),
                            (int) (isHorizontal ? settings.getGridOrigin().getX() : settings.getGridOrigin().getY()), getGridSpacing(), lowerStrict, higherStrict);
                    if (Double.isNaN(loc)) {
                        return 0;
                    }

                    // Counts the grid lines that fit on both sides of the snapped center, plus the
                    // center itself.
                    return 1 + (int) Math.floor((higherStrict - loc) / minSpacing) +
                            (int) Math.floor((loc - lowerStrict) / minSpacing);
                } else {
                    return 1 + (int) Math.floor((higherStrict - lowerStrict) / minSpacing);
                }
            } else if (centerPC) {
                // The centered count is always odd: one center track plus equal pairs; e.g. a
                // range of 20 with spacing 5 gives 1 + 2 * 2 = 5.
                return 1 + 2 * (int) Math.floor(0.5 * (max - min) / getMinSpacing());
            } else {
                return 1 + (int) Math.floor((max - min) / getMinSpacing());
            }
        }

        /**
         * Returns the track spacing and the grid-snapped lower and higher bounds.
         */
        private double[] gridBounds(double lowerNCPC, double higherNCPC, boolean isHorizontal) {
            final int origin = (int) (isHorizontal ? settings.getGridOrigin().getX() : settings.getGridOrigin().getY());

            // The track spacing is the minimum spacing rounded up to whole grid cells, and at
            // least 1; e.g. spacing 5 on a grid of 10 gives 10.
            final double actualMinSpacing = Math.max(1, Math.ceil((double) getMinSpacing() / getGridSpacing()) * getGridSpacing());
            // Passing true snaps the lower bound up to a grid line and false snaps the higher
            // bound down, so both stay inside the original interval.
            final double lowerStrict = BusRouter.snapToGridBound(lowerNCPC, origin, getGridSpacing(), true);
            final double higherStrict = BusRouter.snapToGridBound(higherNCPC, origin, getGridSpacing(), false);

            return new double[]{actualMinSpacing, lowerStrict, higherStrict};
        }
    }

    /**
     * Holds a chain of edges that forms a straight horizontal or vertical line.
     */
    static class BusRun {
        /** the edges that form the run */
        private final EdgeList edges;
        /** the starting node of the run */
        private final Node2 firstNode;
        /** the ending node of the run */
        private final Node2 lastNode;
        /** the distance between the first and the last node */
        private final double length;

        /**
         * Starting at the given node, follows the edges in increasing coordinate direction while
         * they stay on the same horizontal or vertical line.
         *
         * @return the run starting at <code>node</code>, or an empty run if there is none.
         */
        static BusRun findRun(final LayoutGraph graph, final Node2 node, final boolean isHorizontal) {
            final EdgeList edges = new EdgeList();

            Node2 lastNode = node;
            Edge last = findNextEdge(graph, lastNode, isHorizontal);
            // Follows edges until no neighbor continues the line; every step moves to a strictly
            // higher coordinate, so the walk ends.
            while (true) {
                if (last != null) {
                    lastNode = last.opposite(lastNode);
                    edges.add(last);
                    last = findNextEdge(graph, lastNode, isHorizontal);
                } else {
                    if (edges.isEmpty()) {
                        // A node without a continuing edge gives an empty run with length negative
                        // infinity and null end nodes.
                        return new BusRun();
                    }
                    break;
                }
            }

            return new BusRun(edges, node, lastNode, graph.getCenter(node).distanceTo(graph.getCenter(lastNode)));
        }

        private static Edge findNextEdge(final LayoutGraph graph, final Node2 node, final boolean isHorizontal) {
            final Point2 point = graph.getCenter(node);

            for (EdgeCursor c = node.edges(); c.valid(); c.next()) {
                final Point2 neighbor = graph.getCenter(c.edge().opposite(node));

                // Only neighbors strictly further along the line count, so each run is found from
                // its lowest node and is not reported again backwards.
                if (isHorizontal && almostEqual(point.getY(), neighbor.getY()) && point.getX() < neighbor.getX()) {
                    return c.edge();
                }

                if (!isHorizontal && almostEqual(point.getX(), neighbor.getX()) && point.getY() < neighbor.getY()) {
                    return c.edge();
                }
            }

            return null;
        }

        private BusRun() {
            this.edges = new EdgeList();
            this.firstNode = null;
            this.lastNode = null;
            this.length = Double.NEGATIVE_INFINITY;
        }

        private BusRun(final EdgeList edges, final Node2 firstNode, final Node2 lastNode, final double length) {
            this.edges = edges;
            this.firstNode = firstNode;
            this.lastNode = lastNode;
            this.length = length;
        }

        /** Gets the edges that form this run. */
        EdgeList getEdges() {
            return edges;
        }

        Node2 getFirstNode() {
            return firstNode;
        }

        Node2 getLastNode() {
            return lastNode;
        }

        double getLength() {
            return length;
        }

        @Override
        public String toString() {
            return "[first=" + firstNode + " last=" + lastNode + " length=" + length + "]";
        }
    }

    /**
     * Represents a backbone of a bus at a node that is either movable or fixed.
     */
    static class Backbone {
        /** The fixed position of the backbone, or null if it is movable */
        private Point2 position;

        /** The hub node of this backbone */
        private final Node2 node;

        /** the key that distinguishes the backbones at any given node */
        private final Object key;

        private final EdgeList rightEdges;
        private final EdgeList leftEdges;

        /** all the edges at this backbone */
        private final EdgeList edges;

        /** the segments collected for the edges at this backbone */
        private Collection segments;

        /**
         * Creates a new backbone for the specified node.
         */
        Backbone(final Node2 node, final Object key) {
            this.node = node;
            this.key = key;
            this.edges = new EdgeList();
            this.segments = null;
            this.position = null;
            leftEdges = new EdgeList();
            rightEdges = new EdgeList();
        }

        /**
         * returns the key that distinguishes the backbones at any given node.
         */
        Object getKey() {
            return key;
        }

        /**
         * The hub node of this backbone.
         */
        Node2 getNode() {
            return node;
        }

        /**
         * all the edges at this backbone.
         */
        EdgeList getEdges() {
            return edges;
        }

        Collection getSegments() {
            return segments;
        }

        Point2 getPosition() {
            return position;
        }

        void setPosition(final Point2 position) {
            this.position = position;
        }

        EdgeCursor leftCursor() {
            return leftEdges.edges();
        }

        EdgeCursor rightCursor() {
            return rightEdges.edges();
        }

        EdgeList getRightEdges() {
            return rightEdges;
        }

        Edge getRightEdge() {
            return rightEdges.firstEdge();
        }

        void sortEdges(final Comparator comparator) {
            leftEdges.sort(comparator);
            rightEdges.sort(comparator);
        }

        /**
         * The edge is added to the left list and appended to the right list, and the returned cell
         * lets it be removed from the right list later.
         */
        ListCell attachLeftEdge(final Edge edge) {
            leftEdges.add(edge);
            return rightEdges.append(edge);
        }

        void removeRightEdge(final ListCell pred) {
            rightEdges.removeCell(pred);
        }

        /**
         * Checks whether all left edges end at the same rounded target point.
         */
        boolean isStraight() {
            final LayoutGraph graph = (LayoutGraph) node.graph();
            // Fails on an empty left list, since the first edge is read without a check.
            final Point2 p = BusRouter.roundPoint(graph.getTargetPoint(leftEdges.firstEdge()));

            for (EdgeCursor c = leftEdges.edges(); c.valid(); c.next()) {
                if (!p.equals(BusRouter.roundPoint(graph.getTargetPoint(c.edge())))) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public String toString() {
            return "[node=" + node + " id=" + key + "]";
        }
    }

    /**
     * Represents a set of edges that share the same bus key.
     */
    static class Bus implements Comparable {
        /** graph that contains the bus */
        private final LayoutGraph graph;

        /** key uniquely identifying the bus */
        private final Object key;

        /** the sum of the widths and heights of the bus nodes */
        private long totalSize;

        /** edges constituting the bus */
        private final EdgeList edges;

        /** those edges constituting the bus whose descriptor marks them as fixed */
        private final EdgeList fixedEdges;

        /** the remaining edges of the bus */
        private final EdgeList movableEdges;

        /** the nodes forming the bus */
        private final NodeList2 nodes;

        /** maps each node to a map from backbone key to backbone */
        private final NodeMap nodeBackbones;

        /** the port candidates of each node */
        private final NodeMap portCandidates;

        /** The backbones at the source ends of the edges */
        private final EdgeMap sourceBackbones;

        /** The backbones at the target ends of the edges */
        private final EdgeMap targetBackbones;

        /** the list of all backbones, fixed and movable */
        private final CandidateList backbones;

        /** the backbones without a fixed position */
        private final HashSet movableBackbones;

        Bus(final LayoutGraph graph, final Object key) {
            this.graph = graph;
            this.key = key;
            this.totalSize = 0;
            this.edges = new EdgeList();
            this.fixedEdges = new EdgeList();
            this.movableEdges = new EdgeList();

            this.nodes = new NodeList2();
            this.nodeBackbones = Factory.createNodeMap();
            this.portCandidates = Factory.createNodeMap();

            this.sourceBackbones = Factory.createEdgeMap();
            this.targetBackbones = Factory.createEdgeMap();

            this.movableBackbones = new HashSet();
            this.backbones = new CandidateList();
        }

        /**
         * @param newEdge the edge to add to the bus
         */
        void addEdge(final Edge newEdge, final EdgeDescriptor ed) {
            if (containsEdge(newEdge)) {
                // Adding an edge twice is rejected, as each edge may hold only one source and one
                // target backbone.
                throw new IllegalArgumentException("Edge is already part of this bus: " + newEdge);
            }

            edges.add(newEdge);
            if (ed.isFixed()) {
                fixedEdges.add(newEdge);
            } else {
                movableEdges.add(newEdge);
            }

            addEdgeEnd(newEdge, ed, true);
            addEdgeEnd(newEdge, ed, false);
        }

        private void addEdgeEnd(final Edge newEdge, final EdgeDescriptor ed, final boolean atSource) {
            final Node2 node = atSource ? newEdge.source() : newEdge.target();
            final Object nodeBackboneKey = atSource ? ed.sourceKey() : ed.targetKey();

            addNode(node);

            Backbone nodeBackbone = findBackbone(node, nodeBackboneKey);
            if (nodeBackbone == null) {
                nodeBackbone = new Backbone(node, nodeBackboneKey);
                ((Map) nodeBackbones.get(node)).put(nodeBackboneKey, nodeBackbone);

                backbones.add(nodeBackbone);
                movableBackbones.add(nodeBackbone);
            }

            // Any fixed edge fixes the backbone, removing it from the movable set and setting its
            // position to the rounded end point; a later fixed edge on the same backbone
            // overwrites that position.
            if (ed.isFixed()) {
                movableBackbones.remove(nodeBackbone);
                nodeBackbone.position = atSource ? BusRouter.roundPoint(graph.getSourcePoint(newEdge)) :
                        BusRouter.roundPoint(graph.getTargetPoint(newEdge));
            }

            (atSource ? sourceBackbones : targetBackbones).set(newEdge, nodeBackbone);

            nodeBackbone.edges.add(newEdge);
            final Collection outer = SegmentCollector.collectSegments(graph, newEdge, atSource);
            final Collection inner = SegmentCollector.refineSegments(graph, newEdge, outer, atSource);

            // Refined segments replace the stored ones only when present, so an empty result keeps
            // the segments from an earlier edge.
            if (inner != null && !inner.isEmpty()) {
                nodeBackbone.segments = inner;
            }
        }

        private void addNode(final Node2 node) {
            if (!graph.contains(node)) {
                throw new IllegalArgumentException("This graph does not contain the node " + node.toString());
            }

            if (!containsNode(node)) {
                nodes.add(node);
                nodeBackbones.set(node, new HashMap());

                final Point2 size = ((LayoutGraph) node.graph()).getSize(node);
                // Width and height are cut to whole numbers before summing, so fractions are lost;
                // this sum breaks ties in the bus order.
                totalSize += (long) size.getX() + (long) size.getY();
            }
        }

        /**
         * Treats all edges as movable and clears the positions of all backbones.
         */
        private void resetFixed() {
            movableEdges.addAll(fixedEdges);
            fixedEdges.clear();

            for (ObjectCursor c = backbones.cursor(); c.valid(); c.next()) {
                final Backbone b = (Backbone) c.current();
                b.setPosition(null);
                movableBackbones.add(b);
            }
        }

        void setPortCandidates(final Node2 node, final PortRoute route) {
            portCandidates.set(node, route);
        }

        NodeMap getPortCandidates() {
            return portCandidates;
        }

        boolean containsEdge(final Edge edge) {
            // Membership is read from the source backbone map, which addEdgeEnd fills for every
            // added edge.
            return sourceBackbones.get(edge) != null;
        }

        boolean containsNode(final Node2 node) {
            return nodeBackbones.get(node) != null;
        }

        Collection getBackbonesAt(final Node2 node) {
            return ((Map) nodeBackbones.get(node)).values();
        }

        Backbone findBackbone(final Node2 node, final Object key) {
            return (Backbone) ((Map) nodeBackbones.get(node)).get(key);
        }

        Backbone getSourceBackbone(final Edge edge) {
            return (Backbone) sourceBackbones.get(edge);
        }

        Backbone getTargetBackbone(final Edge edge) {
            return (Backbone) targetBackbones.get(edge);
        }

        /** Returns the key */
        Object getKey() {
            return key;
        }

        /** Returns the graph */
        LayoutGraph getGraph() {
            return graph;
        }

        /** Returns the edges. */
        EdgeCursor getEdgeCursor() {
            return edges.edges();
        }

        /** Returns the fixed edges. */
        EdgeCursor getFixedEdgeCursor() {
            return fixedEdges.edges();
        }

        /** Returns the edges that are not fixed. */
        EdgeCursor getMovableEdgeCursor() {
            return movableEdges.edges();
        }

        /** Returns the nodes. */
        NodeCursor getNodeCursor() {
            return nodes.nodes();
        }

        /** Returns the backbones */
        Collection getBackbones() {
            return Collections.unmodifiableCollection(backbones);
        }

        /**
         * Returns the backbones that have no fixed position.
         */
        Collection getMovableBackbones() {
            return Collections.unmodifiableCollection(movableBackbones);
        }

        @Override
        public int compareTo(final Object other) {
            final Bus otherBus = (Bus) other;
            // The operands are swapped, so buses with more nodes sort first; equal node counts
            // sort by increasing total size.
            final int nodeComparison = Sorter.compare(otherBus.nodes.size(), nodes.size());
            if (nodeComparison != 0) {
                return nodeComparison;
            }

            return totalSize == otherBus.totalSize ? 0 : totalSize < otherBus.totalSize ? -1 : 1;
        }

        @Override
        public String toString() {
            return "[n=" + nodes.size() + " e=" + edges.size() + " movable=" + movableBackbones.size() + "]";
        }
    }

    public boolean setOption(final String key, final Object value) {
        if ("CenterPC".equals(key)) {
            if (!(value instanceof Boolean)) {
                return false;
            }
            spacingOptions.centerPC = (Boolean) value;
            return true;
        }

        if ("EFB".equals(key)) {
            if (!(value instanceof Boolean)) {
                return false;
            }
            efbEnabled = (Boolean) value;
            return true;
        }

        if ("MinTLCount".equals(key)) {
            if (!(value instanceof Integer)) {
                return false;
            }
            spacingOptions.minTLCount = (Integer) value;
            return true;
        }

        if ("ReportAllErrors".equals(key)) {
            if (!(value instanceof Boolean)) {
                return false;
            }
            reportAllErrors = (Boolean) value;
            return true;
        }

        if ("TLMultiplicity".equals(key)) {
            if (!(value instanceof Integer)) {
                return false;
            }
            spacingOptions.tlMultiplicity = (Integer) value;
            return true;
        }

        return false;
    }

    private final BusConfig busConfig;
    private final ChannelEdgeRouter settings;
    private final CoreLayouter layouter;
    private final BackboneRouter trackLayout;
    final TrackPlacer spacingOptions;
    private boolean layoutEnabled;
    private byte scope;
    private Object edgeDescriptor;
    private int passCount = 0;
    private boolean efbEnabled;
    private boolean reportAllErrors;

    /**
     * constructs an instance of a BusRouter
     */
    public BusRouter() {
        this.layoutEnabled = true;
        this.scope = SCOPE_ALL_NODES;
        this.edgeDescriptor = EDGE_SUBSET_KEY;

        settings = createSettings();
        layouter = new RouterAdapter(new RoutingCore(new SettingsAdapter(settings)));

        busConfig = new BusConfig(this);
        busConfig.setSpacing(100.0);
        busConfig.setBundleMode(2);
        busConfig.setStrict(false);

        trackLayout = new BackboneRouter(layouter);
        trackLayout.setScale(150.0);
        trackLayout.setMinSize(3);
        trackLayout.setOffset(busConfig.getSpacing());

        spacingOptions = new TrackPlacer();
        efbEnabled = true;
        reportAllErrors = false;
    }

    /**
     * Creates the customized settings for the underlying channel edge router.
     */
    protected ChannelEdgeRouter createSettings() {
        final ChannelEdgeRouter s = new ChannelEdgeRouter();
        s.setProperty("AllowRigModification", Boolean.FALSE);
        s.setRouting((byte) 3);
        s.setLocked(false);
        s.setMinDistance(10);
        s.setMinSpacing(5);
        s.setSubsetEnabled(false);
        s.setCompact(false);
        s.setEdgeScale(1.0);
        s.setStrictRouting(false);
        s.setGridOrigin(0, 0);
        s.setGridSpacing(10);
        return s;
    }

    /**
     * Determines whether the fixed bus edges are orthogonal and the core layouter can handle the graph.
     */
    public boolean canLayout(final LayoutGraph graph) {
        return checkBusOrder(createBuses(graph)) && canLayoutCore(graph);
    }

    /**
     * Checks whether the paths of the fixed edges of the buses are orthogonal.
     *
     * @param buses the buses to check.
     * @return whether the paths of the fixed edges are orthogonal.
     */
    private boolean checkBusOrder(final Bus[] buses) {
        for (int i = 0; i < buses.length; ++i) {
            final Bus bus = buses[i];
            for (EdgeCursor ex = bus.getFixedEdgeCursor(); ex.valid(); ex.next()) {
                final Point2[] points = bus.getGraph().getPath(ex.edge()).points();
                for (int j = 1; j < points.length; ++j) {
                    final Point2 point1 = points[j - 1];
                    final Point2 point2 = points[j];
                    if (!almostEqual(point1.x, point2.x) && !almostEqual(point1.y, point2.y)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Does the actual layout.
     */
    public void doLayout(final LayoutGraph graph) {
        doLayoutCore(graph);
        final Bus[] buses = createBuses(graph);

        // The check comes after the core layout, so a bus with non-orthogonal fixed edges throws
        // only once the graph has already been changed.
        if (!checkBusOrder(buses)) {
            throw new IllegalArgumentException("Method canLayout() returned false. Please check the layout requirements.");
        }

        final EdgeCollector collector = new EdgeCollector(graph);
        EdgeList simpleEdges = new EdgeList();
        // The movable edges of all buses are taken out of the collector before any bus is routed,
        // so they do not block one another.
        for (int i = 0; i < buses.length; ++i) {
            simpleEdges.addAllFromCursor(buses[i].getMovableEdgeCursor());
        }
        collector.removeEdgeList(simpleEdges);
        simpleEdges = new EdgeList();

        try {
            for (int i = 0; i < buses.length; ++i) {
                final Bus bus = buses[i];
                // A bus whose backbones are all fixed is left as it is.
                if (bus.getMovableBackbones().size() == 0) {
                    continue;
                }

                // a bus that consists of a single movable edge is routed together with the others
                if (bus.getEdgeCursor().size() == 1) {
                    if (bus.getMovableEdgeCursor().size() == 1) {
                        simpleEdges.add(bus.getEdgeCursor().edge());
                    }
                } else {
                    spacingOptions.addPortCandidates(bus);
                    routeBus(bus, collector);
                }
            }

            routeSimpleBus(graph, simpleEdges, collector);
        } finally {
            collector.release();
        }

        postProcess(graph);
        passCount = 0;
    }

    /**
     * Routes a bus with more than one edge.
     */
    private void routeBus(final Bus bus, final EdgeCollector collector) {
        final LayoutGraph graph = bus.getGraph();
        boolean backbonesPresent = bus.fixedEdges.size() > 0;

        List[] backbones = new List[0];
        if (backbonesPresent) {
            backbones = computeBackbones(bus);

            // without any backbone, the fixed edges are treated like the others
            if (backbones[0].isEmpty() && backbones[1].isEmpty()) {
                bus.resetFixed();
                backbonesPresent = false;
                backbones = new List[0];
            }
        }

        // xEdges holds the segments of the fixed edges and of the backbones.
        final Collection xEdges = new CandidateList();
        final List routes;
        if (backbonesPresent) {
            routes = busConfig.buildCrossings(graph, backbones);
            for (EdgeCursor ex = bus.getFixedEdgeCursor(); ex.valid(); ex.next()) {
                final Point2[] points = roundPoints(graph.getPath(ex.edge()).points());
                for (int j = 1; j < points.length; ++j) {
                    xEdges.add(new Segment(points[j - 1], points[j]));
                }
            }
            for (final Iterator i = routes.iterator(); i.hasNext();) {
                final LineSegment segment = ((EdgeRoute) i.next()).getSegment();
                xEdges.add(new Segment(new Point2(segment.getX1(), segment.getY1()), new Point2(segment.getX2(), segment.getY2())));
            }
        } else {
            routes = busConfig.buildPaths(graph, bus.getNodeCursor());
        }
        collector.removeEdges(bus.getFixedEdgeCursor());

        final NodeList2 result;
        if (backbonesPresent) {
            final int oldSize = trackLayout.getMinSize();
            // With fixed backbones the track count is lowered to 1 for this call and restored
            // afterwards; an exception in route would leave it at 1.
            trackLayout.setMinSize(1);
            result = trackLayout.route(bus, routes);
            trackLayout.setMinSize(oldSize);
        } else {
            result = trackLayout.route(bus, routes);
        }

        final EdgeList changeableEdges = new EdgeList();
        for (NodeCursor ns = result.nodes(); ns.valid(); ns.next()) {
            for (Edge ex = ns.node().firstOutEdge(); ex != null; ex = ex.nextOutEdge()) {
                changeableEdges.add(ex);
            }
        }

        collector.setEdges(new EdgeList(bus.getEdgeCursor()));
        // The invalid edges must be found before the helper nodes of the routes and of the result
        // are removed from the graph.
        final EdgeList brokenEdges = BusGeometry.findInvalidEdges(bus, changeableEdges, xEdges);

        for (final Iterator i = routes.iterator(); i.hasNext();) {
            final EdgeRoute r = (EdgeRoute) i.next();
            graph.removeNode(r.getNode());
        }

        for (NodeCursor ns = result.nodes(); ns.valid(); ns.next()) {
            graph.removeNode(ns.node());
        }

        // reroute the edges whose ports are invalid
        if (brokenEdges.isEmpty()) {
            return;
        }

        routeBusEdges(bus, brokenEdges);

        // The edges are rerouted before throwing, so the graph already holds the new routes when
        // the exception is raised.
        if (reportAllErrors) {
            throw new IllegalStateException("Invalid port for edge " + brokenEdges.firstEdge());
        }
    }

    /**
     * Routes all edges of those busses that contained only one edge.
     */
    private void routeSimpleBus(final LayoutGraph graph, EdgeList remainingBusEdges, final EdgeCollector collector) {
        collector.setEdges(remainingBusEdges);
        final EdgeMap origIDMap = graph.createEdgeMap();
        markEdgePorts(origIDMap, remainingBusEdges);

        // The settings are switched to subset mode only around this call and reset afterwards; an
        // exception in doLayout would leave them switched.
        settings.setSubsetEnabled(true);

        settings.setProperty("AllowRigModification", Boolean.TRUE);
        settings.setRouterMode((byte) 2);
        settings.setKey(SIMPLE_ROUTING_KEY);
        graph.addDataProvider(SIMPLE_ROUTING_KEY, origIDMap);
        layouter.doLayout(graph);
        graph.removeDataProvider(SIMPLE_ROUTING_KEY);

        settings.setSubsetEnabled(false);
        settings.setProperty("AllowRigModification", Boolean.FALSE);
        graph.releaseEdgeMap(origIDMap);
    }

    /**
     * Reroutes the given edges of a bus while the other edges of the bus are removed.
     */
    private void routeBusEdges(final Bus bus, final EdgeList brokenEdges) {
        final LayoutGraph graph = bus.getGraph();
        final EdgeMap origIDMap = graph.createEdgeMap();
        markEdgePorts(origIDMap, brokenEdges);

        final EdgeCollector collector = new EdgeCollector(graph);
        // The other edges of the bus are taken out so that only the broken edges are routed and no
        // other bus edge blocks them.
        collector.removeEdges(bus.getEdgeCursor());
        collector.setEdges(brokenEdges);

        settings.setRouterMode((byte) 2);
        settings.setKey(SIMPLE_ROUTING_KEY);
        graph.addDataProvider(SIMPLE_ROUTING_KEY, origIDMap);

        layouter.doLayout(graph);
        graph.removeDataProvider(SIMPLE_ROUTING_KEY);
        collector.release();

        graph.releaseEdgeMap(origIDMap);
    }

    private void postProcess(final LayoutGraph graph) {
        if (!layoutEnabled) {
            return;
        }

        final EdgeCollector edgeCollector = new EdgeCollector(graph);
        edgeCollector.begin();

        final BendSimplifier simplifier = new BendSimplifier();
        simplifier.setStrictDirection(true);
        simplifier.removeRedundantBends(graph);

        edgeCollector.release();
    }

    /**
     * Gets the settings of the underlying edge router.
     */
    ChannelEdgeRouter getSettings() {
        return settings;
    }

    /**
     * Return the buckets of edges that have the same key by the given descriptor mapper.
     */
    private Bus[] createBuses(final LayoutGraph graph) {
        final EdgeCursor edges;

        if (SCOPE_ALL_NODES == scope) {
            edges = graph.edges();
            return buildBuses(graph, edges, graph.getDataProvider(EDGE_DESCRIPTOR_KEY));
        } else if (SCOPE_SELECTED_NODES == scope) {
            // For the selected scope only the edges marked by the data provider under
            // getEdgeDescriptor() are used.
            edges = new EdgeList(graph.edges(), graph.getDataProvider(getEdgeDescriptor())).edges();
            return buildBuses(graph, edges, graph.getDataProvider(EDGE_DESCRIPTOR_KEY));
        } else {
            throw new IllegalStateException("Scope is not valid: " + scope);
        }
    }

    /**
     * Computes the horizontal (index 0) and vertical (index 1) backbone segments formed by the
     * fixed edges of the bus.
     */
    private List[] computeBackbones(final Bus bus) {
        final BusGeometry.SegmentSweeper ss = new BusGeometry.SegmentSweeper();

        // With EFB enabled each backbone is extended at both ends by half the minimum spacing but
        // at least 2.5; e.g. spacing 5 gives 2.5, spacing 10 gives 5.
        final double offsetLength = efbEnabled ? Math.max(0.5 * getMinSpacing(), 2.5) : 0;
        final double busEdgeLength = getMinDistance() + offsetLength;

        final LayoutGraph graph = bus.getGraph();
        for (EdgeCursor ex = bus.getFixedEdgeCursor(); ex.valid(); ex.next()) {
            final Edge edge = ex.edge();
            // The fixed edge paths are clipped against the node bounds using the minimum distance
            // plus the offset, so the segments near the nodes do not form backbones.
            ss.addPolyline(roundPoints(PathClipper.clip(graph.getPointList(edge),
                    graph.getBounds(edge.source()), graph.getBounds(edge.target()), busEdgeLength).points()));
        }
        ss.sweepEvents();

        final boolean[] horizontally = {true, false};
        final List[] result = new List[horizontally.length];

        for (int i = 0; i < horizontally.length; ++i) {
            final List nodeSegments = ss.collectNodeRuns(horizontally[i]);
            result[i] = new ArrayList(nodeSegments.size());

            for (final Iterator j = nodeSegments.iterator(); j.hasNext();) {
                final BusRun bn = (BusRun) j.next();
                final Point2 startPoint = ss.getGraph().getCenter(bn.getFirstNode());
                final Point2 endPoint = ss.getGraph().getCenter(bn.getLastNode());

                final Segment newSegment = offsetEdge(startPoint, endPoint, offsetLength);
                result[i].add(newSegment);
            }
        }

        return result;
    }

    /**
     * Sets the distance between the grid lines.
     * <p/>
     * By default this option is set to 10.
     *
     * @param value the new grid spacing.
     */
    public void setGridSpacing(final int value) {
        settings.setGridSpacing(value);
    }

    /**
     * Gets the distance between the grid lines.
     *
     * @return the grid spacing.
     */
    public int getGridSpacing() {
        return settings.getGridSpacing();
    }

    /**
     * Sets whether the tracks are snapped to the grid.
     *
     * @param strictRouting true if the tracks are snapped to the grid; false otherwise.
     */
    public void setStrictRouting(final boolean strictRouting) {
        settings.setStrictRouting(strictRouting);
    }

    /**
     * Gets whether the tracks are snapped to the grid.
     *
     * @return true if the tracks are snapped to the grid; false otherwise.
     */
    public boolean isStrictRouting() {
        return settings.isStrictRouting();
    }

    /**
     * Sets the minimum distance an edge must have to its source and target node.
     *
     * @param minDistance the new minimum distance for an edge
     */
    public void setMinDistance(final int minDistance) {
        settings.setMinDistance(minDistance);
    }

    /**
     * Gets the minimum distance an edge has to have to its source and target node.
     *
     * @return the minimum distance for an edge
     */
    public int getMinDistance() {
        return settings.getMinDistance();
    }

    /**
     * Sets the minimum spacing to other edges or same edges bends.
     * <p/>
     * By default this option is set to <code>5</code>.
     *
     * @param minSpacing the new minimum spacing to other edges or same edges bends.
     */
    public void setMinSpacing(final int minSpacing) {
        settings.setMinSpacing(minSpacing);
    }

    /**
     * Gets the minimum spacing to other edges or same edges bends.
     *
     * @return the minimum spacing to other edges or same edges bends.
     */
    public int getMinSpacing() {
        return settings.getMinSpacing();
    }

    /**
     * Sets the scale factor for the length of routed edges.
     *
     * @param edgeScale the new scale factor for the length of routed edges.
     */
    public void setEdgeScale(final double edgeScale) {
        settings.setEdgeScale(edgeScale);
    }

    /**
     * Gets the scale factor for the length of routed edges.
     *
     * @return the scale factor for the length of routed edges.
     */
    public double getEdgeScale() {
        return settings.getEdgeScale();
    }

    /**
     * Sets whether edges should placed in a compact fashion.
     * <p/>
     * By default this option is set to <code>false</code>.
     *
     * @param compact <code>true</code> if edges should placed in a compact fashion;<code>false</code> otherwise.
     */
    public void setCompact(final boolean compact) {
        settings.setCompact(compact);
    }

    /**
     * Gets whether edges should placed in a compact fashion
     *
     * @return <code>true</code> if edges should placed in a compact fashion;<code>false</code> otherwise.
     */
    public boolean isCompact() {
        return settings.isCompact();
    }

    /**
     * Gets the bundle mode that tells the router how to handle
     * bundles of edges.
     *
     * @return the bundle mode that tells the router how to handle bundles.
     */
    public int getBundleMode() {
        return busConfig.getBundleMode();
    }

    /**
     * Sets the bundle mode that tells the router how to handle
     * bundles of edges.
     * <p/>
     * By default this option is set to 2.
     */
    public void setBundleMode(final int bundleMode) {
        busConfig.setBundleMode(bundleMode);
    }

    /**
     * Gets the spacing between the parallel lines of a bundle.
     * <p/>
     * By default this option is set to 100.
     *
     * @return the spacing between the parallel lines of a bundle.
     */
    public double getSpacing() {
        return busConfig.getSpacing();
    }

    /**
     * Sets the spacing between the parallel lines of a bundle.
     *
     * @param spacing the spacing between the parallel lines of a bundle.
     */
    public void setSpacing(final double spacing) {
        busConfig.setSpacing(spacing);
        trackLayout.setOffset(busConfig.getSpacing());
    }

    /**
     * Gets the number of tracks used by the backbone router.
     * <p/>
     * By default this option is set to 3.
     *
     * @return the number of tracks used by the backbone router.
     */
    public int getTrackCount() {
        return trackLayout.getMinSize();
    }

    /**
     * Sets the number of tracks used by the backbone router.
     *
     * @param trackCount the number of tracks used by the backbone router.
     */
    public void setTrackCount(final int trackCount) {
        trackLayout.setMinSize(trackCount);
    }

    /**
     * Gets whether redundant bends are removed after routing.
     */
    public boolean isLayoutEnabled() {
        return layoutEnabled;
    }

    /**
     * Sets whether redundant bends are removed after routing.
     */
    public void setLayoutEnabled(final boolean enabledLayout) {
        layoutEnabled = enabledLayout;
    }

    /**
     * Gets the data provider key that selects the edges for {@link #SCOPE_SELECTED_NODES}.
     */
    public Object getEdgeDescriptor() {
        return edgeDescriptor;
    }

    /**
     * Sets the data provider key that selects the edges for {@link #SCOPE_SELECTED_NODES}.
     */
    public void setEdgeDescriptor(final Object edgeDescriptor) {
        if (edgeDescriptor == null) {
            throw new IllegalArgumentException("null");
        }
        this.edgeDescriptor = edgeDescriptor;
    }

    /**
     * Gets the scope for the layout computation.
     */
    public byte getScope() {
        return scope;
    }

    /**
     * Sets the scope for the layout computation.
     */
    public void setScope(final byte scope) {
        this.scope = scope;
    }

    /**
     * Sorts the given edges into buses by the keys of their descriptors and returns the buses in
     * their natural order.
     */
    static Bus[] buildBuses(final LayoutGraph graph, final EdgeCursor eac, final DataProvider descriptors) {
        final Map m = new HashMap();
        EdgeDescriptor ed;
        Bus bus;

        for (eac.reset(); eac.valid(); eac.next()) {
            final Edge edge = eac.edge();

            if (descriptors == null || descriptors.get(edge) == null) {
                // An edge without a descriptor gets a fresh key that matches no other edge, so it
                // forms a bus of its own.
                ed = new EdgeDescriptor(new Object());
            } else {
                ed = (EdgeDescriptor) descriptors.get(edge);
            }

            if (m.containsKey(ed.key())) {
                bus = (Bus) m.get(ed.key());
            } else {
                bus = new Bus(graph, ed.key());
                m.put(ed.key(), bus);
            }
            bus.addEdge(edge, ed);
        }

        final List buckets = new ArrayList(m.values());
        // Buses are sorted by their natural order, so buses with more nodes are routed first.
        Collections.sort(buckets);
        return (Bus[]) buckets.toArray(new Bus[buckets.size()]);
    }

    /**
     * Gets the debug level stored in the debug data provider.
     */
    static int getDebugLevel(final Graph graph) {
        if (graph.getDataProvider(DEBUG_KEY) == null) {
            return 0;
        }

        return graph.getDataProvider(DEBUG_KEY).getInt("LEVEL");
    }

    /**
     * Gets the debug information object.
     */
    private static DebugInfo getOrCreateDebugInfo(final Graph graph) {
        DebugInfo debugInfo = (DebugInfo) graph.getDataProvider(DEBUG_KEY);

        if (debugInfo == null) {
            debugInfo = Factory.createDebugInfo();
            graph.addDataProvider(DEBUG_KEY, debugInfo);
        }
        debugInfo.set("BACKBONES", new LinkedList());
        return debugInfo;
    }

    /*
     * DEBUG: creates a thin node for every backbone segment of the debug information.
     */
    private static void adjustBackbones(final LayoutGraph graph) {
        final DebugInfo clip = (DebugInfo) graph.getDataProvider(DEBUG_KEY);
        for (final Iterator i = ((Collection) clip.get("BACKBONES")).iterator(); i.hasNext();) {
            final LineSegment segment = (LineSegment) i.next();
            final Node2 boxNode = graph.createNode();
            final Box2 wb = segment.getBounds();
            if (wb.getWidth() < 5.0) {
                graph.setSize(boxNode, 5.0, wb.getHeight());
                graph.setLocation(boxNode, wb.getX() - 2.5, wb.getY());
            } else {
                graph.setSize(boxNode, wb.getWidth(), 5.0);
                graph.setLocation(boxNode, wb.getX(), wb.getY() - 2.5);
            }

            // The debug value of the segment is copied to the new node, so it follows the node
            // that represents the segment.
            clip.set(boxNode, clip.get(segment));
        }
    }

    /*
     * DEBUG: stores the segments of the given routes as backbones in the debug information.
     */
    private static void addBackbones(final Graph graph, final List xEdges) {
        final DebugInfo clip = (DebugInfo) graph.getDataProvider(DEBUG_KEY);
        final Collection backbones = (Collection) clip.get("BACKBONES");
        for (final Iterator i = xEdges.iterator(); i.hasNext();) {
            final EdgeRoute r = (EdgeRoute) i.next();
            backbones.add(r.getSegment());
            clip.set(r.getSegment(), clip.get(r.getNode()));
        }
    }

    static void addAllCollections(final Collection collection, final Collection[] cs) {
        if (cs != null) {
            for (int i = 0; i < cs.length; ++i) {
                collection.addAll(cs[i]);
            }
        }
    }

    /**
     * Marks every element of the given list with <code>true</code> in the given map.
     */
    static void markEdgePorts(final DebugInfo clip, final CandidateList subsequent) {
        for (final ObjectCursor oc = subsequent.cursor(); oc.valid(); oc.next()) {
            clip.setFlag(oc.current(), true);
        }
    }

    /**
     * Reverts the given list.
     */
    static Point2[] reversePath(final Point2[] path) {
        final Point2[] result = new Point2[path.length];
        for (int i = 0; i < path.length; ++i) {
            result[path.length - 1 - i] = path[i];
        }

        return result;

    }

    /**
     * Checks whether the paths of all edges of the graph are orthogonal.
     */
    static boolean isOrdered(final LayoutGraph graph) {
        for (EdgeCursor ex = graph.edges(); ex.valid(); ex.next()) {
            final Point2[] points = graph.getPath(ex.edge()).points();
            for (int i = 1; i < points.length; ++i) {
                final Point2 point1 = points[i - 1];
                final Point2 point2 = points[i];
                if (!almostEqual(point1.x, point2.x) && !almostEqual(point1.y, point2.y)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Determines whether two doubles differ by less than {@link #EPSILON}.
     */
    static boolean almostEqual(final double a, final double b) {
        return Math.abs(a - b) < EPSILON;
    }

    /**
     * A comparator that numerically compares two double values.
     */
    static int compareDoubles(final double delta, final double tlWeight) {
        // Double.compareTo orders NaN above all values and -0.0 below 0.0, unlike the plain
        // comparison operators.
        return new Double(delta).compareTo(new Double(tlWeight));
    }

    /**
     * Ceils the given double value with precision 1.
     */
    static double ceilToUnit(final double value) {
        return Rounding.ceil(value, 1);
    }

    /**
     * Floors the given double value with precision 1.
     */
    static double floorToUnit(final double value) {
        return Rounding.floor(value, 1);
    }

    /**
     * Rounds the given double value with precision 1.
     */
    static double roundToUnit(final double value) {
        return Rounding.round(value, 1);
    }

    /**
     * Rounds the given double value to three decimal places.
     */
    static double roundToThreeDecimals(final double value) {
        return Rounding.round(value, 3);
    }

    /**
     * Creates a point at the nearest 3 decimal place grid.
     */
    static Point2 roundPoint(final Point2 point) {
        return new Point2(roundToThreeDecimals(point.x), roundToThreeDecimals(point.y));
    }

    /**
     * Creates a size at the nearest 3 decimal place grid.
     */
    static Size roundSize(final Size size) {
        return new Size(roundToThreeDecimals(size.getWidth()), roundToThreeDecimals(size.getHeight()));
    }

    /**
     * Rounds the coordinates of the given points in place
     * ({@link #roundPoint(Point2)}).
     */
    static Point2[] roundPoints(final Point2[] points) {
        // Null is returned as is; otherwise the array is changed in place and returned.
        if (points == null) {
            return null;
        }

        for (int i = 0; i < points.length; ++i) {
            points[i] = roundPoint(points[i]);
        }

        return points;
    }

    /**
     * Rounds the coordinates of the given segment to three decimal places.
     */
    static LineSegment roundSegment(final LineSegment segment) {
        return new LineSegment(roundToThreeDecimals(segment.getX1()), roundToThreeDecimals(segment.getY1()),
                roundToThreeDecimals(segment.getX2()), roundToThreeDecimals(segment.getY2()));
    }

    /**
     * Creates the segment between the port and its neighboring point, or null if it is
     * neither horizontal nor vertical.
     */
    static LineSegment segmentFromPorts(final Point2[] points, final boolean startsWithPort) {
        // The path needs at least two points, because the port and its neighbor are read without a
        // check.
        final Point2 port = startsWithPort ? new Point2(points[0].getX(), points[0].getY()) :
                new Point2(points[points.length - 1].getX(), points[points.length - 1].getY());
        final Point2 secondPoint = startsWithPort ? new Point2(points[1].getX(), points[1].getY()) :
                new Point2(points[points.length - 2].getX(), points[points.length - 2].getY());

        // Exact comparison is used here, so a segment that is nearly but not exactly orthogonal
        // gives null.
        if (port.getX() != secondPoint.getX() && port.getY() != secondPoint.getY()) {
            return null;
        }

        return new LineSegment(port, secondPoint);
    }

    /**
     * Returns the bounds of the line segment.
     *
     * @param segment the segment to compute the rectangle for
     * @param minDistance the minimum distance around the segment
     * @return a rectangle at the size of the segment expanded by the given minimum distance
     */
    static Rectangle2D segmentBounds(final LineSegment segment, final double minDistance) {
        return new Rectangle2D.Double(Math.min(segment.getX1(), segment.getX2()) - minDistance,
                Math.min(segment.getY1(), segment.getY2()) - minDistance,
                Math.abs(segment.getX2() - segment.getX1()) + 2 * minDistance,
                Math.abs(segment.getY2() - segment.getY1()) + 2 * minDistance);
    }

    static Rectangle2D expandedRectangle(final double x, final double y, final double width, final double height,
                                         final double minDistance) {
        return new Rectangle2D.Double(x - minDistance, y - minDistance, width + 2 * minDistance,
                height + 2 * minDistance);
    }

    /**
     * Creates a horizontal or vertical segment between the given points, extended by
     * <code>upDown</code> at both ends.
     */
    static Segment offsetEdge(final Point2 p, final Point2 q, final double upDown) {
        if (almostEqual(upDown, 0)) {
            return new Segment(p, q);
        }

        if (almostEqual(p.getY(), q.getY())) {
            final double minX = Math.min(p.getX(), q.getX());
            final double maxX = Math.max(p.getX(), q.getX());

            return new Segment(new Point2(minX - upDown, p.getY()), new Point2(maxX + upDown, p.getY()));
        } else {
            final double minY = Math.min(p.getY(), q.getY());
            final double maxY = Math.max(p.getY(), q.getY());

            return new Segment(new Point2(p.getX(), minY - upDown), new Point2(p.getX(), maxY + upDown));
        }
    }

    /**
     * Computes the intersection point of two line segments and null if they do not intersection.
     * <p>
     * Note that this does not include overlapping lines.
     * </p>
     *
     * @param toTest the segment to test against
     * @param other the other segment
     * @param endPointsCount whether to count intersections at the end of a segment.
     * @return the point of intersection or null if the lines do not intersect.
     */
    static Point2D intersectSegments(final LineSegment toTest, final LineSegment other, final boolean endPointsCount) {
        if (!toTest.intersects(other)) {
            return null;
        }

        final double ax = toTest.getX2() - toTest.getX1();
        final double ay = toTest.getY2() - toTest.getY1();
        final double bx = other.getX2() - other.getX1();
        final double by  = other.getY2() - other.getY1();

        // The cross product of the two directions; zero means the lines are parallel or collinear,
        // so overlaps give no point.
        final double den = bx * ay - by * ax;

        // the lines are parallel
        if (den == 0) {
            return null;
        }

        final double b = (bx * (other.getY1() - toTest.getY1()) + by * (toTest.getX1() - other.getX1()));
        // t is the position on toTest, where 0 is its start and 1 its end; only those ends are
        // checked when endPointsCount is false.
        final double t = b / den;

        if (!endPointsCount && (almostEqual(t, 0) || almostEqual(t, 1))) {
            return null;
        }

        return new Point2D.Double(toTest.getX1() + t * ax, toTest.getY1() + t * ay);
    }

    /**
     * Collects the coordinates along <code>seg</code> at which the orthogonal segments of
     * <code>fixation</code> cross it.
     */
    static double[] intersectionCoords(final LineSegment seg, final Collection fixation) {
        final boolean isHorizontal = seg.getY1() == seg.getY2();
        final boolean isVertical = seg.getX1() == seg.getX2();
        if (!(isHorizontal || isVertical)) {
            return new double[0];
        }

        final ArrayList coords = new ArrayList();
        for (final Iterator i = fixation.iterator(); i.hasNext();) {
            final LineSegment borderObject = (LineSegment) i.next();
            final boolean boHorizontal = borderObject.getY1() == borderObject.getY2();
            final boolean boVertical = borderObject.getX1() == borderObject.getX2();

            // Only crossings between a horizontal and a vertical segment count; skewed segments
            // and segments parallel to seg are skipped.
            if (!(boHorizontal || boVertical) || isHorizontal && boHorizontal || isVertical &&
                    boVertical) {
                continue;
            }

            final Point2D intersection = intersectSegments(borderObject, seg, true);
            if (intersection == null) {
                continue;
            }

            // The crossings stay in the order of the collection and are not sorted.
            coords.add(new Double(pointCoordinate(intersection, isHorizontal)));
        }

        return toDoubleArray(coords);
    }

    /**
     * Gets the four sides of a rectangle: top, right, bottom and left.
     *
     * @param bounds the bounding box to get the sides from
     * @return the sides of the rectangle.
     */
    static LineSegment[] rectangleEdges(final Bounds bounds) {
        final Point2 top = new Point2(bounds.getX(), bounds.getY());
        final Point2 right = new Point2(bounds.getX() + bounds.getWidth(), bounds.getY());
        final Point2 bottom = new Point2(bounds.getX() + bounds.getWidth(), bounds.getY() + bounds.getHeight());
        final Point2 left = new Point2(bounds.getX(), bounds.getY() + bounds.getHeight());

        // The order top, right, bottom, left must match TRACK_DIRECTIONS; the bottom and left
        // sides run from the left corner, so all four go in increasing coordinate.
        return new LineSegment[]{
                new LineSegment(top, right),
                new LineSegment(right, bottom),
                new LineSegment(left, bottom),
                new LineSegment(top, left),
        };
    }

    /**
     * Returns <code>end</code> if the segment is not longer than <code>offset</code>; otherwise
     * <code>end</code> translated by the segment vector scaled by its length reduced by <code>offset</code>.
     *
     * @param start the starting point of the segment
     * @param end the end point of the segment
     * @param offset the amount to reduce the length by.
     */
    static Point2 shortenEdge(final Point2 start, final Point2 end, final double offset) {
        final Vector2 edge = new Vector2(start, end);
        if (edge.length() <= offset) {
            return end;
        }

        // The vector is scaled and added to end, so the result lies beyond end away from start;
        // e.g. from (0,0) to (10,0) with offset 4 it is (16,0).
        edge.scale((edge.length() - offset) / edge.length());
        return Vector2.add(end, edge);
    }

    /**
     * Snaps a given coordinate to the nearest grid line.
     *
     * @param coord the coordinate to snap.
     * @param primary the position where the grid lines start.
     * @param unit the distance between the grid lines.
     * @return the snapped coordinate
     */
    static double snapToGrid(final double coord, final int primary,
                             final int unit) {
        return snapToGridImpl(coord, primary, unit, null);
    }

    /**
     * Snaps a given coordinate to the next higher or lower grid line.
     *
     * @param coord the coordinate to snap.
     * @param primary the position where the grid lines start.
     * @param unit the distance between the grid lines.
     * @return the coordinate snapped to the next-lower or higher grid line.
     */
    static double snapToGridBound(final double coord, final int primary,
                                  final int unit, final boolean higher) {
        return snapToGridImpl(coord, primary, unit, higher ? Boolean.TRUE
                : Boolean.FALSE);
    }

    private static double snapToGridImpl(final double coord, final int primary,
                                         final int unit, final Boolean bound) {
        final double actualPrimary = primary;
        final double actualUnit = unit;
        final double relative = coord - actualPrimary;
        final double intLD = Math.floor(relative / actualUnit);
        // intLD is the floor of the grid index, so snapped is the grid line at or below coord,
        // rounded to a whole number.
        final double snapped = Math.floor(0.5 + intLD * actualUnit + actualPrimary);
        if (almostEqual(coord, snapped)) {
            return snapped;
        }

        if (bound != null) {
            // When not exactly on a grid line, true gives the next higher line and false the lower
            // one; e.g. coord 23 on a grid of 10 gives 30 or 20.
            return bound.booleanValue() ? snapped + actualUnit : snapped;
        }

        // Without a bound the nearest line wins, and an exact half goes up; e.g. 25 on a grid of
        // 10 gives 30.
        return Math.abs(coord - snapped) < (0.5 * actualUnit) ? snapped
                : snapped + actualUnit;
    }

    /**
     * Snaps <code>coord</code> within <code>[start..end]</code> or returns
     * <code>NaN</code> if such a position does not exist.
     */
    static double snapWithin(final double coord, final int primary,
                             final int unit, final double start, final double end) {
        // The snapped value is moved one grid step in and, if it still lies below start, no grid
        // line falls in the range.
        double snapped = snapToGrid(coord, primary, unit);
        if (snapped < start) {
            snapped += unit;
        }
        if (snapped > end) {
            snapped -= unit;
        }
        // no grid line within the range
        if (snapped < start) {
            return Double.NaN;
        }
        return snapped;
    }

    /**
     * Gets the coordinate along the x or y axis from the point.
     *
     * @param point the point to extract the coordinate
     * @param horizontal whether to extract the x or the y coordinate
     * @return the x coordinate if <code>horizontal</code>, otherwise the y coordinate
     */
    static double pointCoordinate(final Point2D point, final boolean horizontal) {
        return horizontal ? point.getX() : point.getY();
    }

    /**
     * Gets the coordinate along the x or y axis from the point.
     *
     * @param point the point to extract the coordinate
     * @param horizontal whether to extract the x or the y coordinate
     * @return the x coordinate if <code>horizontal</code>, otherwise the y coordinate
     */
    static double pointCoordinateOf(final Point2 point, final boolean horizontal) {
        return horizontal ? point.getX() : point.getY();
    }

    /**
     * Converts the given collection of doubles to an array of doubles.
     */
    static double[] toDoubleArray(final Collection collection) {
        final double[] locations = new double[collection.size()];

        int pos = 0;
        for (final Iterator i = collection.iterator(); i.hasNext(); ++pos) {
            locations[pos] = ((Double) i.next()).doubleValue();
        }

        return locations;
    }
}
