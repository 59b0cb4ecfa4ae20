/*
 * Lays out a graph with some nodes on an outer ring and the others inside it. Graphs with eight or
 * fewer nodes, or with fewer nodes than the ring target, go straight onto one circle through the
 * superclass. Larger graphs first choose the ring nodes, either by scoring neighbour distances in
 * the given order (placeNodes) or from current coordinates (computeInitialRadius,
 * computeCircularLayout). They then place the ring, pull the interior nodes to the origin and run
 * force passes in which the inner layouters resize and rescale the ring. The ring is then picked
 * again by angle and nodes that sit too close are spread apart. The ring membership in marks, the
 * ring order in peripheralNodes and the weights in savedProvider are shared by all of these steps,
 * so the helpers only work between the creation and restoration of marks in layoutNodes or
 * runLayout.
 */
package layout.circular;

import app.graph.BendCursor;
import app.graph.Cell;
import app.graph.Chain;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.GraphObject;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeMarks;
import app.graph.NodePredicate;
import app.graph.NodeStack;
import app.graph.ValueMapper;
import app.geom.Extent;
import app.geom.GraphUtils;
import app.geom.Placed;
import app.geom.Point2;
import app.geom.Rect;
import app.layout.DecodeContext;
import app.layout.NodeBounds;
import app.layout.radial.RadialLayouter;
import app.layout.radial.RadialPrep;
import app.layout.force.Body;
import app.layout.force.BoundedParameter;
import app.layout.force.Boundary;
import app.layout.force.Displacement;
import app.layout.radial.force.ForceVector;
import app.layout.force.LayoutContext;
import app.layout.radial.force.LayoutGraph;
import app.layout.force.Layouter;
import app.layout.force.OverlapRemovalForce;
import app.layout.force.Settings;
import app.layout.force.SmoothedCriterion;
import app.layout.radial.force.View2;
import app.layout.transform.ScalePass;
import app.metrics.Context;
import app.metrics.GraphPartitioner;
import app.metrics.GraphUtil;
import app.metrics.SequenceProvider;
import app.util.ListSorter;
import app.util.NodeHider;
import app.util.SeededRandom;
import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.Iterator;

class CircularLayouter extends CircularLayoutBase {

    /**
     * Upper bound on how many times layoutOuterRing enlarges the whole drawing while node pairs
     * still sit closer than the gap.
     */
    private static final int MAX_RETRIES = 5;

    /**
     * Per-node flag meaning "on the ring". It is created at the start of layoutNodes and runLayout
     * and restored at their end, and nearly every helper and inner layouter reads or sets it, so
     * they must run inside one of those calls.
     */
    private NodeMarks marks;

    /**
     * Per-node weights that ShiftedPath writes during the force pass in layoutRing and
     * RadiusAdjuster averages. They exist only between their creation and restoration in
     * layoutRing.
     */
    private NodeMarks savedProvider;

    /**
     * When true, layoutNodes and runLayout choose the ring with computeInitialRadius instead of
     * the neighbour-distance scoring in placeNodes.
     */
    private boolean sequentialMode = false;

    /**
     * Ring nodes in circular order. Several methods replace this stack with a new one, and
     * UnitScaler and RadiusAdjuster iterate whatever it holds at the time of the force pass.
     */
    private NodeStack peripheralNodes;

    /**
     * Nodes in the order supplied by the caller or the sequence provider. A node's index here is
     * the position used by the circular distance score in placeNodes.
     */
    private NodeStack nodeOrder;

    /**
     * Nodes forced onto the ring. It stays null until set, and layoutNodes replaces null with an
     * empty stack.
     */
    private NodeStack fixedNodes;

    /**
     * Cached node total. placeRemainingNodes stops inserting as soon as the ring reaches it.
     */
    private int nodeCount;

    /**
     * Lower-bound radius set by layoutNodes. In the final pass, layoutOuterRing shrinks the
     * drawing back to this value when the ring came out larger.
     */
    private double layoutRadius;

    /**
     * Radial force model currently attached to the boundary. RadiusAdjuster moves its start
     * outward as the ring grows.
     */
    private View2 offsetModel;

    /**
     * Key under which applyLayoutResult looks up a mapper that receives the ring nodes.
     */
    private static final Object PERIPHERAL_KEY
            = "y.layout.circular.OrganicCyclicLayouter.PERIPHERAL_SEQUENCE_DPKEY";

    /**
     * Starts with an empty ring stack, so getPeripheralNodes and the ring size used in the time
     * budget of layoutNodes are defined before any run.
     */
    CircularLayouter() {
        peripheralNodes = new NodeStack();
    }

    public boolean isSequentialMode() {
        return sequentialMode;
    }

    public void setSequentialMode(final boolean sequentialMode) {
        this.sequentialMode = sequentialMode;
    }

    public NodeStack getPeripheralNodes() {
        return peripheralNodes;
    }

    public void setFixedNodes(final NodeStack fixedNodes) {
        this.fixedNodes = fixedNodes;
    }

    /**
     * Works only when the boundary's criterion is a SmoothedCriterion, as set up in layoutNodes;
     * any other criterion makes the cast throw. The count is passed on as the criterion's maximum
     * time.
     */
    public void setIterationCount(final Boundary boundary, final long count) {
        ((SmoothedCriterion) boundary.getCriterion()).setMaxTime(count);
    }

    double layoutNodes(final NodeCursor nodes, final double radius) {
        // Keeps the radius large enough for a circle of the configured circumference; for example,
        // circumference 628.3 and a requested radius of 50 give a radius of 100.
        layoutRadius = Math.max(getCircumference() / (2.0d * Math.PI), radius);

        if(fixedNodes == null) {
            fixedNodes = new NodeStack();
        }

        final GraphObject graph = getGraph();

        // Target ring size is the larger of the fixed-node count and 4(√n − 1) + 1. For n = 100
        // the target is 4·9 + 1 = 37; for n = 16 it is 13.
        final int bijectionGoal = Math.max(fixedNodes.size(),
                (int) (4.0d * (Math.sqrt(graph.nodeCount()) - 1.0d) + 1.0d));

        nodeCount = graph.nodeCount();
        nodeOrder = new NodeStack(nodes);

        // Small graphs put all their nodes on the circle in the given order, with the start angle
        // π/n. Here the ring simply is nodeOrder, and no marks or force pass are needed.
        if(graph.nodeCount() <= 8 || graph.nodeCount() <= bijectionGoal - 1) {
            setStartAngle(Math.PI / graph.nodeCount());
            peripheralNodes = nodeOrder;

            return super.layoutNodes(nodeOrder.cursor(), radius);
        }

        // Marks are created only on the large-graph path and restored just before return, after
        // applyLayoutResult has published the ring.
        marks = graph.createMarks();

        final Boundary boundary = new Boundary(false);
        final Settings settings = new Settings();

        boundary.setSettings(settings);
        boundary.setEnabled(true);

        // The budget is 1000·(n − ring size)^0.75, but never below 500. At this point
        // peripheralNodes holds whatever an earlier call left, or the empty stack from the
        // constructor. For n = 100 and an empty ring, this gives 1000·31.6 ≈ 31622.
        final long timeBudget = Math.max((long) (1000.0d * Math.pow(
                graph.nodeCount() - peripheralNodes.size(), 0.75d)), 500L);
        final SmoothedCriterion criterion = new SmoothedCriterion();

        criterion.setMaxTime(timeBudget);
        criterion.setMinRatio(0.05d);
        criterion.setMaxRatio(0.03d);
        boundary.setCriterion(criterion);

        // RadiusSizer gives each position the node's larger dimension, and UnitScaler resets the
        // scale of the ring nodes to 1 whenever the boundary calls its layouters.
        boundary.addLayouter(new RadiusSizer());
        boundary.addLayouter(new UnitScaler());

        double computedRadius;

        // Sequential mode chooses the ring from coordinates via computeInitialRadius. The other
        // mode scores neighbour distances inside layoutRing.
        if(sequentialMode) {
            computedRadius = computeInitialRadius(boundary, settings);

            if(guard != 0) {
                computedRadius = layoutRing(boundary, radius, bijectionGoal, settings);
            }
        }

        else {
            computedRadius = layoutRing(boundary, radius, bijectionGoal, settings);
        }

        // The outer-ring pass runs a second force pass with overlap removal. Its returned ring
        // radius is what layoutNodes returns.
        final double result = layoutOuterRing(boundary, computedRadius, settings, getSpacing());

        // Runs while marks are still allocated, before they are released on the next line.
        applyLayoutResult();

        graph.restoreMarks(marks);

        return result;
    }

    /**
     * Outside incremental mode, this runs a radial preparation on the whole graph and, outside the
     * final pass, rescales it. It then centres the graph on the origin and lets Flags pick the
     * ring, which becomes peripheralNodes. Returns the radius Flags ends up with.
     */
    private double computeInitialRadius(final Boundary boundary, final Settings settings) {
        final DecodeContext context = getGraph();

        preparation: {
            if(!isIncremental()) {
                peripheralNodes = new NodeStack();

                // The edges returned by componentEdges are collected here and added back to the
                // graph once the radial preparation has been applied.
                EdgeList crossEdges = new EdgeList();

                if(!GraphUtil.isTrivial(context)) {
                    crossEdges = GraphPartitioner.componentEdges(context);
                }

                final RadialPrep prep = new RadialPrep();

                prep.setRatio(0.3d);
                prep.setAllowFlips(true);
                prep.setAllowRotation(true);
                prep.setSpacing(0.5d);
                prep.setMinGap(getSpacing());
                prep.setMaxGap(getSpacing());
                prep.prepare();
                prep.applyTo(context);

                if(crossEdges.size() > 0) {
                    final EdgeCursor cursor = crossEdges.cursor();

                    for(;;) {
                        if(!cursor.valid()) {
                            break;
                        }

                        context.addEdge(cursor.current());

                        cursor.next();

                        if(guard != 0) {
                            break preparation;
                        }
                    }
                }

                // Scales by getMinDistance() divided by the distance of the farthest node from the
                // origin. For example, a minimum distance of 40 and a farthest node at 200 give
                // 0.2.
                if(!isFinalPass()) {
                    final double layoutCircumference = maxRadius();
                    final ScalePass scalePass = new ScalePass();

                    scalePass.setScale(getMinDistance() / layoutCircumference);
                    scalePass.applyTo(context);
                }
            }
        }

        final Flags flags = new Flags();

        flags.setMarks(marks);
        flags.setFinal(isFinalPass());

        // The bounds are taken before the translation below, so the half width and half height
        // still describe the same box after it has been moved to the origin.
        final Rectangle2D diagonalBounds = NodeBounds.computeBounds(context, context.nodes());
        final Point2 centroid = new Point2(diagonalBounds.getCenterX(), diagonalBounds.getCenterY());
        final double cx = centroid.getX();
        final double cy = centroid.getY();
        final NodeCursor translationCursor = context.nodes();

        // Shifts the nodes by minus the box centre so the box is centred on the origin. When the
        // nodes are done, non-incremental runs use the node size as the Flags radius, and
        // incremental runs use the circumradius of the box.
        for(;;) {
            if(translationCursor.valid()) {
                final Node2 node = translationCursor.node();

                context.moveNode(node, -cx, -cy);
                translationCursor.next();

                if(guard == 0) {
                    continue;
                }
            }

            else if(!isIncremental()) {
                flags.setRadius(getNodeSize());
                flags.setReversed(false);

                if(guard == 0) {
                    break;
                }
            }

            // radius of the circle around the bounding box
            final double halfHeight = diagonalBounds.getHeight() / 2.0d;
            final double halfWidth = diagonalBounds.getWidth() / 2.0d;

            flags.setRadius(Math.sqrt(halfHeight * halfHeight + halfWidth * halfWidth));
            flags.setReversed(false);
            break;
        }

        // The spacing is set only outside the final pass, where it is the minimum distance.
        if(!isFinalPass()) {
            flags.setSpacing(getMinDistance());
        }

        flags.applyTo(context);
        peripheralNodes = flags.result();

        return flags.getRadius();
    }

    /**
     * Places the ring nodes on a circle and moves the interior nodes to the origin. It then runs a
     * force pass in which RadiusAdjuster can widen the ring. Finally it picks the ring again from
     * the resulting distances and angles and lays it out at the distance of the farthest node,
     * returning the superclass radius.
     */
    private double layoutRing(final Boundary boundary, final double radius,
                              final int bijectionGoal, final Settings settings) {
        final DecodeContext context = getGraph();
        // Weights are written during boundary.applyTo below and released right after it, so
        // ShiftedPath and RadiusAdjuster are only valid inside that call.
        savedProvider = context.createMarks();

        final SequenceProvider sequenceProvider = getSequenceProvider();
        double computedRadius;

        // Incremental runs with a Centered provider choose the ring from the existing coordinates.
        // The start angle is the angle of the first ring node around the provider's centre, which
        // keeps the ring's rotation; atan2 gives a value in (−π, π], for example π/2 for a node
        // straight above the centre.
        if(isIncremental() && sequenceProvider instanceof Centered) {
            computeCircularLayout();

            final Node2 first = peripheralNodes.first();
            final double centerX = ((Centered) sequenceProvider).getCenter().getX();
            final double centerY = ((Centered) sequenceProvider).getCenter().getY();
            final double startOffset = Math.atan2(context.yOf(first) - centerY, context.xOf(first) - centerX);

            setStartAngle(startOffset);

            computedRadius = super.layoutNodes(peripheralNodes.cursor(), radius);

            if(guard != 0) {
                placeNodes(bijectionGoal, context.nodeCount());
                setStartAngle(Math.PI / peripheralNodes.cursor().size());
                computedRadius = super.layoutNodes(peripheralNodes.cursor(), radius);
            }
        }

        else {
            // Otherwise placeNodes scores the nodes and picks the ring, and the ring starts at π
            // divided by its size.
            placeNodes(bijectionGoal, context.nodeCount());
            setStartAngle(Math.PI / peripheralNodes.cursor().size());
            computedRadius = super.layoutNodes(peripheralNodes.cursor(), radius);
        }

        // Moves the unmarked (interior) nodes to the origin, so the force pass starts them at the
        // ring centre.
        clearPositions();

        // The radial model starts at the ring radius and has a length of a fifth of it. For
        // example, a radius of 200 gives a start of 200 and a length of 40.
        offsetModel = new ShiftedPath();
        offsetModel.setStart(computedRadius);
        offsetModel.setLength(computedRadius * 0.2d);

        final BoundedParameter param = new BoundedParameter(offsetModel, BoundedParameter.MODE_LINEAR, 0.0d, 1.0d);

        param.setWeight(1.0d);
        param.setMode(BoundedParameter.MODE_CONSTANT);
        boundary.addModifier(param);

        // The adjuster's scale begins at the ring radius, and it grows only by steps of at least a
        // fifth of that radius (see RadiusAdjuster.onLayout).
        final RadiusAdjuster adjuster = new RadiusAdjuster();

        boundary.attachAdjuster(adjuster);
        adjuster.setScale(computedRadius);
        adjuster.setMinimumRadius(computedRadius * 0.2d);
        boundary.setMinDistance(getSpacing());
        boundary.setMaxDistance(getSpacing());

        settings.setSpringLength(2.0d);

        boundary.applyTo(context);
        boundary.setFinalAdjuster(adjuster);
        boundary.setFinalModifier(param);
        context.restoreMarks(savedProvider);

        // After the pass, nodes whose distance from the origin is at least the farthest distance
        // minus the threshold join the ring. For example, a farthest distance of 300 and a
        // threshold of 20 admit every node at 280 or beyond.
        final double totalRadius = maxRadius();
        final double threshold = Math.max(getNodeSize() * 0.5d, getSpacing());

        sortNodesByAngle(totalRadius, threshold);
        // Inserts the unmarked nodes whose two ring neighbours are adjacent, so they also become
        // ring nodes.
        placeRemainingNodes();

        // The interior was centred at the origin, so the start angle is the first ring node's
        // angle about the origin; this keeps the sorted ring in its current rotation.
        final Node2 seed = peripheralNodes.first();
        final double seedAngle = Math.atan2(context.yOf(seed), context.xOf(seed));

        setStartAngle(seedAngle);

        double ringRadius = super.layoutNodes(peripheralNodes.cursor(), totalRadius);
        return ringRadius;
    }

    /**
     * Runs the second force pass, with overlap removal and a clamp at the ring radius, then picks
     * the ring again. It can scale the interior up to fit inside the ring and, in the final pass,
     * enlarges the drawing until nearby pairs are apart. The local layoutRadius shadows the field
     * and is used only here.
     */
    private double layoutOuterRing(final Boundary boundary, final double outerRadius, final Settings settings, final double gap) {
        double layoutRadius = outerRadius;

        if(isFinalPass() && isIncremental()) {
            layoutRadius = Math.max(layoutRadius, getCircumference() / (2.0d * Math.PI));
        }

        final DecodeContext context = getGraph();

        // In the final pass, a ring larger than the field radius shrinks the drawing by the ratio
        // of the two. For example, a field of 100 and a ring of 150 give a scale of about 0.667,
        // after which 100 is used.
        if(isFinalPass() && layoutRadius > this.layoutRadius) {
            final double baseline = this.layoutRadius;
            final double ratio = baseline / layoutRadius;
            final ScalePass scaleFix = new ScalePass();

            scaleFix.setScale(ratio);
            scaleFix.setClamp(false);
            scaleFix.applyTo(context);
            layoutRadius = baseline;
        }

        settings.setDamping(3.0d);
        boundary.setMaxDistance(gap);
        boundary.setMinDistance(gap);

        // The overlap force is bounded to the range from 0 to the larger of the gap and the node
        // size, and it is weighted at a quarter.
        final BoundedParameter overlapParam = new BoundedParameter(new OverlapRemovalForce(), BoundedParameter.MODE_FORCE,
                0.0d, Math.max(gap, getNodeSize()));

        ((OverlapRemovalForce) overlapParam.getForce()).setSeparation(gap);
        overlapParam.setWeight(0.25d);
        overlapParam.setMode(BoundedParameter.MODE_SCALE);
        boundary.addModifier(overlapParam);

        offsetModel = new View2();

        // The clamp band spans half of the larger of the gap and the node size, just inside the
        // ring. With a gap of 20 and a node size of 30, it starts at radius − 15 and is 15 long.
        final double clampSize = Math.max(gap * 0.5d, getNodeSize() * 0.5d);

        offsetModel.setStart(layoutRadius - clampSize);
        offsetModel.setLength(clampSize);

        final BoundedParameter clampParam = new BoundedParameter(offsetModel, BoundedParameter.MODE_LINEAR, 0.0d, 1.0d);

        boundary.addModifier(clampParam);
        clampParam.setWeight(1.0d);

        final long timeEstimate;

        // In the final pass outside sequential mode, the previous pass's elapsed time is reused.
        // Elsewhere the budget is 1000·(n − ring size)^0.75; for n = 50 with 13 ring nodes, that
        // is about 15000. Either way, at least 200 is passed on.
        if(isFinalPass() && !sequentialMode) {
            if(guard == 0) {
                timeEstimate = boundary.getContext().getElapsedTime();
            }

            else {
                timeEstimate = (long) (1000.0d * Math.pow(
                        context.nodeCount() - peripheralNodes.size(), 0.75d));
            }
        }

        else {
            timeEstimate = (long) (1000.0d * Math.pow(
                    context.nodeCount() - peripheralNodes.size(), 0.75d));
        }

        setIterationCount(boundary, Math.max(200L, timeEstimate));
        boundary.applyTo(context);

        if(isFinalPass()) {
            // The final pass adds a radial finishing step that uses the same gap, seeded with a
            // constant value.
            final SeededRandom rng = new SeededRandom(42L);
            final RadialLayouter radialFinisher = new RadialLayouter(rng, gap);

            radialFinisher.applyTo(context);
        }

        // The radius is saved before ringRadius is overwritten, because it is the divisor of the
        // interior scale factor computed below.
        final double effectiveRadius = layoutRadius;
        double ringRadius = maxRadius();
        final double separation = getNodeSize() / 2.0d;

        // Nodes within half a node size of the farthest distance are added to the ring, and the
        // ring is re-sorted by angle.
        sortNodesByAngle(ringRadius, separation);

        final Node2 seedNode = peripheralNodes.first();
        final double anchorAngle = Math.atan2(context.yOf(seedNode), context.xOf(seedNode));

        // The final pass lays out the ring with layoutNodes and keeps its returned radius. Other
        // passes call runLayout and keep the measured farthest distance.
        if(isFinalPass()) {
            setStartAngle(anchorAngle);
            ringRadius = super.layoutNodes(peripheralNodes.cursor(), ringRadius);

            if(guard != 0) {
                setStartAngle(anchorAngle);
                super.runLayout(peripheralNodes.cursor(), 0.0d);
            }
        }

        else {
            setStartAngle(anchorAngle);
            super.runLayout(peripheralNodes.cursor(), 0.0d);
        }

        double worstOverflow = 0.0d;
        final NodeCursor overflowCursor = peripheralNodes.cursor();
        double scaleAdjust;

        // worstOverflow becomes the largest width or height among the ring nodes (scaleAdjust
        // holds the running maximum). After the scan, scaleAdjust = (ringRadius − worstOverflow) /
        // effectiveRadius; for example, (300 − 40) / 200 = 1.3.
        for(;;) {
            if(overflowCursor.valid()) {
                final Node2 node = overflowCursor.node();
                final Extent nodeBounds = context.boundsOf(node);

                worstOverflow = Math.max(worstOverflow, nodeBounds.height());
                scaleAdjust = Math.max(worstOverflow, nodeBounds.width());

                if(guard != 0) {
                    break;
                }

                worstOverflow = scaleAdjust;
                overflowCursor.next();

                if(guard == 0) {
                    continue;
                }
            }

            scaleAdjust = (ringRadius - worstOverflow) / effectiveRadius;
            break;
        }

        // The interior is only ever enlarged, never shrunk, and ring nodes keep their places.
        if(scaleAdjust > 1.0d) {
            scaleUnmarked(scaleAdjust);
        }

        if(isFinalPass()) {
            // Pairs of nodes whose padded bounds GraphUtils.forEachPair reports are listed, then
            // reduced to the pairs still closer than the gap.
            final Chain edgeLinks = buildEdgeList(context.nodes(), gap);

            pruneEdges(edgeLinks, gap);

            double accumulated = ringRadius;
            // Each retry pushes the radius outward by the larger of a fifth of the largest node
            // dimension and 5. With a largest dimension of 40 the step is 8, so the first retry
            // scales by 308/300 ≈ 1.027 and the next by 316/308.
            final double growthStep = Math.max(worstOverflow / 5.0d, 5.0d);

            // spread the nodes until no pair is too close or the retries are used up
            for(int attempt = 0; !edgeLinks.isEmpty() && attempt++ < MAX_RETRIES;) {
                final double grown = accumulated + growthStep;

                scaleNodes(grown / accumulated);
                pruneEdges(edgeLinks, gap);

                accumulated = grown;

                if(guard != 0) {
                    break;
                }
            }
        }

        // The returned radius is the one before the spreading loop, which changes only
        // coordinates.
        return ringRadius;
    }

    /**
     * Multiplies the coordinates about the origin, for example moving (100, 0) to (110, 0) with a
     * factor of 1.1. Both ring and interior nodes move.
     */
    private void scaleNodes(final double factor) {
        final DecodeContext context = getGraph();
        final NodeCursor cursor = context.nodes();

        for(;;) {
            if(!cursor.valid()) {
                break;
            }

            final Node2 node = cursor.node();
            final double newX = context.xOf(node) * factor;
            final double newY = context.yOf(node) * factor;

            context.setPosition(node, newX, newY);
            cursor.next();

            if(guard != 0) {
                break;
            }
        }
    }

    /**
     * Grows the rectangle by the amount on every side, so its width and height increase by twice
     * that amount. For example, (0, 0, 10, 10) with 2 becomes (−2, −2, 14, 14); a negative amount
     * shrinks it.
     */
    private static Rect inflateRect(final Rect rect, final double damping) {
        final double x = rect.x() - damping;
        final double y = rect.y() - damping;
        final double width = rect.width() + 2.0d * damping;
        final double height = rect.height() + 2.0d * damping;

        return new Rect(x, y, width, height);
    }

    /**
     * Drops the constraints whose nodes are no longer within the gap, measured on the current
     * bounds. After scaleNodes, the list therefore shrinks to the pairs that are still too close.
     */
    private void pruneEdges(final Chain edgeList, final double gap) {
        final BendCursor cursor = edgeList.cursor();

        for(;;) {
            if(cursor.valid()) {
                final EdgeConstraint constraint = (EdgeConstraint) cursor.current();

                if(!constraint.isWithin(gap)) {
                    edgeList.remove(cursor);
                }

                cursor.next();

                if(guard == 0) {
                    continue;
                }
            }

            break;
        }
    }

    /**
     * Wraps the nodes with bounds padded by half the pad on each side, so two nodes are closer
     * than the pad exactly when their padded rectangles meet. It then records every pair that
     * forEachPair visits.
     */
    private Chain buildEdgeList(final NodeCursor nodes, final double pad) {
        final Chain positioned = new Chain();
        final double halfPad = pad * 0.5d;

        for(;;) {
            if(nodes.valid()) {
                final Node2 node = nodes.node();
                final PositionedNode positionedNode = new PositionedNode(node, inflateRect(getGraph().boundsOf(node), halfPad));

                positioned.add(positionedNode);
                nodes.next();

                if(guard == 0) {
                    continue;
                }
            }

            break;
        }

        final EdgeCollector edgeCollector = new EdgeCollector();

        GraphUtils.forEachPair(positioned, edgeCollector);

        return edgeCollector.getEdges();
    }

    /**
     * Marks the fixed nodes and scores the rest by how far their neighbours lie from them in the
     * circular nodeOrder. Nodes are then marked in sorted score order until maxOnRing have been
     * marked, after which only nodes with a score of 0 or less are still accepted. The ring is the
     * marked nodes in their nodeOrder order. The first centeredCount entries are visited, and the
     * callers pass the graph's node count.
     */
    private void placeNodes(final int maxOnRing, final int centeredCount) {
        final DecodeContext context = getGraph();
        final NodeMarks scores = context.createMarks();
        final int totalNodes = context.nodeCount();

        final Iterator fixedIt;

        if(fixedNodes != null) {
            fixedIt = fixedNodes.iterator();
        }

        else {
            fixedIt = null;
        }

        for(;;) {
            if(fixedIt != null && fixedIt.hasNext()) {
                final Node2 node = (Node2) fixedIt.next();

                if(guard != 0) {
                    break;
                }

                // The fixed nodes are marked before scoring, so they get the score −1 below and
                // are never refused by the ring cap.
                marks.setMarked(node, true);

                continue;
            }

            break;
        }

        final Node2[] sortedNodes = nodeOrder.toArray();
        final NodeMarks indexMap = context.createMarks();
        final NodeCursor indexCursor = nodeOrder.cursor();

        // Maps each node to its position in nodeOrder, which is the index used by the distance
        // formula.
        for(int idx = 0; indexCursor.valid(); idx++) {
            indexMap.setValue(indexCursor.node(), idx);
            indexCursor.next();

            if(guard != 0) {
                break;
            }
        }

        final boolean directed = Context.isDirected(context);

        // a node's score sums up how far its neighbours lie from it in the current order
        for(int idx = 0; idx < sortedNodes.length; idx++) {
            final Node2 node = sortedNodes[idx];

            scoring: {
                if(marks.isMarked(node)) {
                    scores.setValue(node, -1);

                    if(guard == 0) {
                        break scoring;
                    }
                }

                // In directed graphs, nodes of degree 1 score 0 and are therefore always accepted
                // onto the ring.
                if(directed && node.degree() == 1) {
                    scores.setValue(node, 0);

                    if(guard == 0) {
                        break scoring;
                    }
                }

                int score = 0;
                final EdgeCursor edgeCursor = node.edges();

                while(edgeCursor.valid()) {
                    final Node2 neighbor = edgeCursor.current().other(node);
                    final int neighborIndex = indexMap.getValue(neighbor);
                    int distance;

                    // The distance is the shorter way around the circular order minus 1, so
                    // neighbours next to each other add 0. With 10 nodes, indices 7 and 2 give
                    // min(5, 5) − 1 = 4, and indices 9 and 0 give min(9, 1) − 1 = 0.
                    if(idx > neighborIndex) {
                        distance = Math.min((idx - neighborIndex), (neighborIndex + totalNodes - idx)) - 1;

                        if(guard != 0) {
                            distance = Math.min((neighborIndex - idx), (totalNodes + idx - neighborIndex)) - 1;
                        }
                    }

                    else {
                        distance = Math.min((neighborIndex - idx), (totalNodes + idx - neighborIndex)) - 1;
                    }

                    score += distance;
                    edgeCursor.next();

                    if(guard != 0) {
                        break;
                    }
                }

                scores.setValue(node, score);
            }

            if(guard != 0) {
                break;
            }
        }

        ListSorter.sortByOrder(sortedNodes, ListSorter.orderOf(scores));

        int placementScore = 0;

        placementLoop: for(int idx = 0; ; idx++) {
            if(idx < centeredCount) {
                final Node2 node = sortedNodes[idx];

                // Once maxOnRing nodes are marked, nodes with a positive score are skipped. Nodes
                // scoring 0 or below are still marked.
                if(placementScore >= maxOnRing && scores.getValue(node) > 0) {
                    if(guard != 0) {
                        break placementLoop;
                    }

                    continue;
                }

                marks.setMarked(node, true);
                placementScore++;

                if(guard != 0) {
                    break placementLoop;
                }

                continue;
            }

            break;
        }

        final NodeStack ringNodes = new NodeStack();
        final NodeCursor scanCursor = nodeOrder.cursor();
        int ringSize;

        // Rebuilds the ring from nodeOrder, so the ring keeps the caller's order rather than the
        // score order.
        for(;;) {
            if(scanCursor.valid()) {
                final Node2 node = scanCursor.node();
                final boolean marked = marks.isMarked(node);

                if(guard != 0) {
                    ringSize = marked ? 1 : 0;
                    break;
                }

                if(marked) {
                    ringNodes.add(node);
                }

                scanCursor.next();

                if(guard == 0) {
                    continue;
                }
            }

            peripheralNodes = ringNodes;
            ringSize = peripheralNodes.size();
            break;
        }

        // Nodes left out may still be inserted next to two adjacent ring neighbours.
        if(ringSize <= centeredCount) {
            placeRemainingNodes();
        }

        // The temporary score and index maps are released; the ring marks stay.
        context.restoreMarks(scores);
        context.restoreMarks(indexMap);
    }

    /**
     * Repeats sweeps over the unplaced nodes, inserting a candidate into the ring when it has
     * exactly two marked neighbours that follow each other in peripheralNodes. Candidates with
     * one, or with three or more, marked neighbours are left out. A sweep that inserts something
     * triggers another, because a newly marked node can make other candidates eligible.
     */
    private void placeRemainingNodes() {
        // Nothing to do once the ring already holds every node.
        if(peripheralNodes.size() >= nodeCount) {
            return;
        }

        NodeStack unplaced = new NodeStack();
        final NodeCursor cursor = getGraph().nodes();

        for(;;) {
            if(cursor.valid()) {
                final Node2 node = cursor.node();

                if(!marks.isMarked(node)) {
                    unplaced.add(node);
                }

                cursor.next();

                if(guard == 0) {
                    continue;
                }
            }

            break;
        }

        // insert a node between two of its neighbours that are adjacent on the ring
        for(boolean progressed = true; progressed; ) {
            progressed = false;

            final NodeCursor uncursor = unplaced.cursor();

            for(;;) {
                if(uncursor.valid()) {
                    final Node2 candidate = uncursor.node();
                    final NodeStack placedNeighbors = new NodeStack();
                    final NodeCursor neighborCursor = candidate.neighbors();

                    for(;;) {
                        if(neighborCursor.valid()) {
                            final Node2 neighbor = neighborCursor.node();

                            if(marks.isMarked(neighbor)) {
                                placedNeighbors.add(neighbor);
                            }

                            neighborCursor.next();

                            if(guard != 0) {
                                break;
                            }

                            continue;
                        }

                        break;
                    }

                    if(placedNeighbors.size() == 2) {
                        final Cell first = peripheralNodes.cellOf(placedNeighbors.first());
                        final Cell second = peripheralNodes.cellOf(placedNeighbors.second());

                        linking: {
                            // Which neighbour the candidate is linked against depends on which of
                            // the two cells find reports as following the other.
                            if(peripheralNodes.find(first) == second) {
                                peripheralNodes.link(candidate, first);
                                marks.setMarked(candidate, true);
                                unplaced.remove(candidate);
                                progressed = true;

                                if(guard == 0) {
                                    break linking;
                                }
                            }

                            if(peripheralNodes.find(second) == first) {
                                peripheralNodes.link(candidate, second);
                                marks.setMarked(candidate, true);
                                unplaced.remove(candidate);
                                progressed = true;
                            }
                        }
                    }

                    // Stops as soon as the ring covers the node total.
                    if(peripheralNodes.size() >= nodeCount) {
                        return;
                    }

                    uncursor.next();

                    if(guard != 0) {
                        break;
                    }

                    continue;
                }

                break;
            }

            if(guard != 0) {
                break;
            }
        }
    }

    /**
     * Multiplies the coordinates of interior (unmarked) nodes about the origin, leaving the ring
     * untouched. layoutOuterRing uses it to spread the interior toward the ring.
     */
    private void scaleUnmarked(final double factor) {
        final DecodeContext context = getGraph();
        final NodeCursor cursor = context.nodes();

        for(;;) {
            if(!cursor.valid()) {
                break;
            }

            final Node2 node = cursor.node();

            if(!marks.isMarked(node)) {
                context.setPosition(node, context.xOf(node) * factor, context.yOf(node) * factor);
            }

            cursor.next();

            if(guard != 0) {
                break;
            }
        }
    }

    /**
     * Returns the largest Euclidean distance of a node from the origin, for example 50 for a node
     * at (30, 40). It returns 0 when there are no nodes.
     */
    private double maxRadius() {
        double maxDist = 0.0d;
        final DecodeContext context = getGraph();
        final NodeCursor cursor = context.nodes();

        for(;;) {
            if(cursor.valid()) {
                final Node2 node = cursor.node();
                final double x = context.xOf(node);
                final double y = context.yOf(node);
                final double dist = Math.sqrt(x * x + y * y);

                maxDist = Math.max(maxDist, dist);

                if(guard != 0) {
                    break;
                }

                cursor.next();

                if(guard != 0) {
                    break;
                }

                continue;
            }

            break;
        }

        return maxDist;
    }

    /**
     * Marks the nodes whose distance from the origin is at least threshold − gap, on top of the
     * existing marks, which are never cleared here. It then makes the ring every marked node
     * sorted by ascending angle, from −π to π.
     */
    private void sortNodesByAngle(final double threshold, final double gap) {
        final NodeStack sorted = new NodeStack();
        final DecodeContext context = getGraph();
        final NodeCursor cursor = context.nodes();

        for(;;) {
            if(cursor.valid()) {
                final Node2 node = cursor.node();
                final double x = context.xOf(node);
                final double y = context.yOf(node);
                final double dist = Math.sqrt(x * x + y * y);

                if(guard != 0) {
                    return;
                }

                if(dist >= threshold - gap) {
                    marks.setMarked(node, true);
                }

                if(marks.isMarked(node)) {
                    sorted.add(node);
                }

                cursor.next();

                if(guard != 0) {
                    break;
                }
            }

            else {
                break;
            }
        }

        ListSorter.sort(sorted, new Comparator() {
            private final DecodeContext source = context;

            // Compares the atan2 angles about the origin. Equal angles give 0, and a node at the
            // origin has angle 0.
            public int compare(final Object first, final Object second) {
                final Node2 firstNode = (Node2) first;
                final Node2 secondNode = (Node2) second;
                final double firstAngle = Math.atan2(source.yOf(firstNode), source.xOf(firstNode));
                final double secondAngle = Math.atan2(source.yOf(secondNode), source.xOf(secondNode));

                if(firstAngle < secondAngle) {
                    return -1;
                }

                if(firstAngle > secondAngle) {
                    return 1;
                }

                return 0;
            }
        });

        peripheralNodes = sorted;
    }

    /**
     * Entry point that replaces the superclass run; the second argument is not read. Outside
     * sequential mode, the ring is capped at 8 scored nodes, and the gap is the minimum distance
     * divided by √n, for example 30 / √100 = 3.
     */
    void runLayout(final NodeCursor nodes, final double ignored) {
        final DecodeContext context = getGraph();
        marks = context.createMarks();
        nodeOrder = new NodeStack(nodes);

        final Boundary boundary = new Boundary(false);
        final Settings settings = new Settings();

        boundary.setSettings(settings);
        boundary.setEnabled(true);
        boundary.addLayouter(new RadiusSizer());
        boundary.addLayouter(new UnitScaler());

        nodeCount = context.nodeCount();

        if(!sequentialMode) {
            placeNodes(8, nodeCount);

            // When the graph is small or every node ended up on the ring, all nodes go onto one
            // circle in the given order.
            if(context.nodeCount() <= 8 || context.nodeCount() <= peripheralNodes.size()) {
                setStartAngle(Math.PI / context.nodeCount());
                super.runLayout(nodeOrder.cursor(), 0.0d);
                peripheralNodes = nodeOrder;

                return;
            }

            // The scored ring is placed first and the interior is moved to the origin, so the
            // outer-ring pass starts from a centred interior.
            setStartAngle(Math.PI / peripheralNodes.size());
            super.runLayout(peripheralNodes.cursor(), 0.0d);
            clearPositions();

            layoutOuterRing(boundary, getMinDistance(), settings, getMinDistance() / Math.sqrt(context.nodeCount()));

            if(guard != 0) {
                computeInitialRadius(boundary, settings);
                layoutOuterRing(boundary, getMinDistance(), settings, getMinDistance() / Math.sqrt(context.nodeCount()));
            }
        }

        else {
            computeInitialRadius(boundary, settings);
            layoutOuterRing(boundary, getMinDistance(), settings, getMinDistance() / Math.sqrt(context.nodeCount()));
        }

        context.restoreMarks(marks);
        applyLayoutResult();
    }

    /**
     * Only a predicate registered under the key that is also a ValueMapper receives the ring;
     * otherwise nothing is published.
     */
    private void applyLayoutResult() {
        final DecodeContext context = getGraph();
        final NodePredicate predicate = context.getPredicate(PERIPHERAL_KEY);

        if(predicate != null && predicate instanceof ValueMapper) {
            ((ValueMapper) predicate).mapValues(context, peripheralNodes);
        }
    }

    /**
     * Moves the nodes not on the ring to the origin, leaving ring nodes where they are.
     */
    void clearPositions() {
        final DecodeContext context = getGraph();
        final NodeCursor cursor = context.nodes();

        for(;;) {
            if(cursor.valid()) {
                final Node2 node = cursor.node();

                if(!marks.isMarked(node)) {
                    context.setPosition(node, 0.0d, 0.0d);
                }

                cursor.next();

                if(guard != 0) {
                    break;
                }

                continue;
            }

            break;
        }
    }

    /**
     * Chooses the ring from the current coordinates. Nodes far from the mean distance to the
     * centroid are hidden while Flags picks a ring. Every node at least the ring's mean distance
     * minus a node size from the ring centroid is then marked, along with the fixed nodes. The
     * ring follows the provider's sequence, after the provider's centre has been moved to the ring
     * centroid when it is Centered.
     */
    private void computeCircularLayout() {
        final DecodeContext context = getGraph();
        final Point2 centroid = computeCentroid(context.nodes());
        double totalDist = 0.0d;
        double totalDistSq = 0.0d;
        double nodeCount = context.nodeCount();
        final NodeCursor cursor = context.nodes();

        for(;;) {
            if(cursor.valid()) {
                final Node2 node = cursor.node();
                final Point2 nodePoint = context.pointOf(node);
                final double dist = centroid.distanceTo(nodePoint);

                totalDist += dist;
                totalDistSq += dist * dist;

                if(guard != 0) {
                    break;
                }

                cursor.next();

                if(guard != 0) {
                    break;
                }

                continue;
            }

            break;
        }

        final double meanDist = totalDist / nodeCount;
        // This is the sample variance of the distances, clamped at zero against rounding.
        // Distances of 1, 2 and 3 give (3·14 − 36) / (3·2) = 1, so the standard deviation is 1.
        double variance = (nodeCount * totalDistSq - totalDist * totalDist)
                / (nodeCount * (nodeCount - 1.0d));

        if(variance < 0.0d) {
            variance = 0.0d;
        }

        final double stdDev = Math.sqrt(variance);
        final NodeStack outliers = new NodeStack();

        // nodes more than two standard deviations off the mean distance are hidden for the ring pass
        if(stdDev > 0.1d) {
            final NodeCursor outlierCursor = context.nodes();

            for(;;) {
                if(outlierCursor.valid()) {
                    final Node2 node = outlierCursor.node();
                    final Point2 nodePoint = context.pointOf(node);
                    final double dist = centroid.distanceTo(nodePoint);

                    if(dist < meanDist - 2.0d * stdDev
                            || dist > meanDist + 2.0d * stdDev) {
                        outliers.add(node);
                    }

                    outlierCursor.next();

                    if(guard != 0) {
                        break;
                    }

                    continue;
                }

                break;
            }
        }

        final NodeHider hider = new NodeHider(context);

        // The outliers are hidden only for the Flags call and unhidden right after it.
        hider.hide(outliers);

        final Flags flags = new Flags();

        flags.setReversed(true);
        flags.setCenter(centroid);
        flags.setMarks(marks);
        flags.setFinal(false);
        flags.setSpacing(meanDist);
        flags.setRadius(meanDist);
        flags.setReversed(true);
        flags.applyTo(context);

        final NodeStack kept = flags.result();

        hider.unhideAll();

        final Point2 keptCentroid = computeCentroid(kept.cursor());
        double keptTotal = 0.0d;
        double keptCount = kept.size();
        final NodeCursor keptCursor = kept.cursor();

        for(;;) {
            if(keptCursor.valid()) {
                final Node2 node = keptCursor.node();
                final Point2 nodePoint = context.pointOf(node);
                final double dist = keptCentroid.distanceTo(nodePoint);

                keptTotal += dist;

                keptCursor.next();

                if(guard != 0) {
                    break;
                }

                continue;
            }

            break;
        }

        final double keptMean = keptTotal / keptCount;
        final NodeCursor innerCursor = context.nodes();

        for(;;) {
            if(innerCursor.valid()) {
                final Node2 node = innerCursor.node();
                final Point2 nodePoint = context.pointOf(node);
                final double dist = keptCentroid.distanceTo(nodePoint);

                if(guard != 0) {
                    break;
                }

                // The node-size margin lets nodes slightly inside the ring's mean distance count
                // as ring nodes.
                if(dist >= keptMean - getNodeSize()) {
                    marks.setMarked(node, true);
                }

                innerCursor.next();

                if(guard != 0) {
                    break;
                }

                continue;
            }

            break;
        }

        if(fixedNodes != null) {
            final Iterator it = fixedNodes.iterator();

            for(;;) {
                if(it.hasNext()) {
                    final Node2 fixed = (Node2) it.next();

                    marks.setMarked(fixed, true);

                    if(guard != 0) {
                        break;
                    }

                    continue;
                }

                break;
            }
        }

        peripheralNodes = new NodeStack();

        final SequenceProvider sequenceProvider = getSequenceProvider();

        if(sequenceProvider instanceof Centered) {
            final Centered centered = (Centered) sequenceProvider;

            centered.setCenter(new Point2(keptCentroid.getX(), keptCentroid.getY()));
        }

        // nodeOrder is replaced by the provider's sequence, which is also the order the ring
        // takes.
        nodeOrder = new NodeStack(sequenceProvider.getSequence(context));

        final NodeCursor seqCursor = nodeOrder.cursor();

        for(;;) {
            if(seqCursor.valid()) {
                final Node2 node = seqCursor.node();

                if(marks.isMarked(node)) {
                    peripheralNodes.append(node);
                }

                seqCursor.next();

                if(guard != 0) {
                    break;
                }

                continue;
            }

            break;
        }
    }

    /**
     * Returns the centre of the bounding box of all nodes.
     */
    private Point2 getCenter() {
        final DecodeContext context = getGraph();
        final Rectangle2D diagonalBounds = NodeBounds.computeBounds(context, context.nodes());
        final Point2 center = new Point2(diagonalBounds.getCenterX(), diagonalBounds.getCenterY());

        return center;
    }

    /**
     * Rewinds the cursor first, so a cursor that was already walked still covers all of its nodes.
     * Then averages the coordinates; for example, (0, 0) and (4, 2) give (2, 1).
     */
    private Point2 computeCentroid(final NodeCursor nodes) {
        final DecodeContext context = getGraph();
        double avgX = 0.0d;
        double avgY = 0.0d;

        nodes.rewind();

        for(;;) {
            if(nodes.valid()) {
                final Node2 node = nodes.node();

                avgX += context.xOf(node);
                avgY += context.yOf(node);
                nodes.next();

                if(guard != 0) {
                    break;
                }

                continue;
            }

            avgX /= nodes.size();
            avgY /= nodes.size();
            break;
        }

        final Point2 center = new Point2(avgX, avgY);

        return center;
    }

    /**
     * Layouter that grows the ring during the force pass while the interior nodes push outward.
     * Its scale is the current ring radius, and the minimum radius is the smallest growth step it
     * will apply.
     */
    class RadiusAdjuster implements Layouter {

        private double minimumRadius;
        private double scale;

        public double getMinimumRadius() {
            return minimumRadius;
        }

        public void setMinimumRadius(final double minimumRadius) {
            this.minimumRadius = minimumRadius;
        }

        public double getScale() {
            return scale;
        }

        public void setScale(final double scale) {
            this.scale = scale;
        }

        /**
         * The push is the mean, over interior nodes, of weight · size / layout node count. The
         * step is minimumRadius · push · (1 − temperature), and it is applied only when it reaches
         * minimumRadius. For example, 40 · 1.5 · 0.8 = 48 ≥ 40 grows the scale from 200 to 248 and
         * multiplies the ring positions by 1.24.
         */
        public void onLayout(final LayoutContext context, final LayoutGraph layoutGraph) {
            final GraphObject graph = layoutGraph.getGraph();
            final int nodeCount = graph.nodeCount();
            final int n = nodeCount - peripheralNodes.size();

            // Without interior nodes there is nothing pushing, and this return also keeps the
            // division below from dividing by zero.
            if(n <= 0) {
                return;
            }

            double aggregate = 0.0d;
            final double unit = 1.0d / layoutGraph.getNodeCount();
            final NodeCursor cursor = graph.nodes();

            for(;;) {
                if(cursor.valid()) {
                    final Node2 node = cursor.node();

                    if(guard != 0) {
                        break;
                    }

                    if(!marks.isMarked(node)) {
                        final double nodeSize = layoutGraph.getPosition(node).getSize();
                        final double nodeFraction = nodeSize * unit;

                        aggregate += savedProvider.getWeight(node) * nodeFraction;
                    }

                    cursor.next();

                    if(guard == 0) {
                        continue;
                    }
                }

                aggregate /= graph.nodeCount() - peripheralNodes.size();
                break;
            }

            final double minR = minimumRadius;
            final double temperature = 1.0d - context.getTemperature();
            double delta = minimumRadius * aggregate;

            delta *= temperature;

            // grow the ring while the inner nodes still push outwards
            if(aggregate != 0.0d && delta >= minR) {
                final double factor = scale;

                scale += delta;
                // Moving the radial model's start keeps its force band aligned with the widened
                // ring.
                offsetModel.setStart(scale);

                final double ratio = scale / factor;
                final NodeCursor peripheralCursor = peripheralNodes.cursor();

                for(;;) {
                    if(!peripheralCursor.valid()) {
                        break;
                    }

                    final Node2 node = peripheralCursor.node();
                    final LayoutGraph.NodePosition position = layoutGraph.positionOf(node);

                    position.setCoordinates(position.getX() * ratio, position.getY() * ratio, 0.0d);
                    peripheralCursor.next();

                    if(guard == 0) {
                        continue;
                    }

                    break;
                }
            }
        }
    }

    /**
     * Radial model that also records the x component of each body's displacement as that node's
     * weight in savedProvider, which RadiusAdjuster reads. It depends on savedProvider existing,
     * which holds only during the force pass in layoutRing.
     */
    class ShiftedPath extends View2 {

        public ForceVector compute(final Body body, final LayoutContext context,
                                   final Displacement displacement) {
            super.compute(body, context, displacement);
            savedProvider.setWeight(body.getNodeAt(), displacement.getX());

            return displacement;
        }
    }

    /**
     * Resets the scale of each ring node's layout position to 1, using the ring held in
     * peripheralNodes at call time.
     */
    class UnitScaler implements Layouter {

        public void onLayout(final LayoutContext context, final LayoutGraph layoutGraph) {
            final NodeCursor cursor = peripheralNodes.cursor();

            for(;;) {
                if(cursor.valid()) {
                    final Node2 node = cursor.node();
                    final LayoutGraph.NodePosition position = layoutGraph.positionOf(node);

                    position.setScale(1.0d);
                    cursor.next();

                    if(guard == 0) {
                        continue;
                    }

                    break;
                }

                break;
            }
        }
    }

    /**
     * Gives each node's layout position the larger of the node's width and height, for example 50
     * for a 30×50 node. It uses no state of the enclosing layouter.
     */
    static class RadiusSizer implements Layouter {

        public void onLayout(final LayoutContext context, final LayoutGraph layoutGraph) {
            final DecodeContext graph = layoutGraph.getGraph();
            final NodeCursor cursor = graph.nodes();

            for(;;) {
                if(cursor.valid()) {
                    final Node2 node = cursor.node();
                    final LayoutGraph.NodePosition position = layoutGraph.positionOf(node);

                    position.setSize(Math.max(graph.widthOf(node), graph.heightOf(node)));
                    cursor.next();

                    if(guard == 0) {
                        continue;
                    }

                    break;
                }

                break;
            }
        }
    }

    /**
     * Pairs a node with its padded rectangle, so GraphUtils.forEachPair can compare nodes by area.
     */
    static class PositionedNode implements Placed {

        private Node2 node;
        private Rect bounds;

        PositionedNode(final Node2 node, final Rect bounds) {
            this.node = node;
            this.bounds = bounds;
        }

        public Node2 node() {
            return node;
        }

        public Rect bounds() {
            return bounds;
        }
    }

    /**
     * A pair of nodes found close together. The check reads their current bounds, so rescaling
     * between checks changes the answer.
     */
    class EdgeConstraint {

        Node2 source;
        Node2 target;

        EdgeConstraint(final Node2 source, final Node2 target) {
            this.source = source;
            this.target = target;
        }

        /**
         * A positive gap asks whether the boxes are less than the gap apart. A gap of zero or less
         * asks whether they intersect.
         */
        boolean isWithin(final double gap) {
            final DecodeContext context = getGraph();

            if(gap > 0.0d) {
                return context.boundsOf(source).gapTo(context.boundsOf(target)) < gap;
            }

            else {
                return Rect.intersects(context.boundsOf(source), context.boundsOf(target));
            }
        }
    }

    /**
     * Turns each visited pair into an EdgeConstraint, in visit order, without removing duplicates.
     */
    class EdgeCollector implements GraphUtils.PairVisitor {

        private Chain edges;

        EdgeCollector() {
            edges = new Chain();
        }

        public Chain getEdges() {
            return edges;
        }

        public void visit(final Object first, final Object second) {
            EdgeConstraint edge;
            final PositionedNode firstNode = (PositionedNode) first;
            final PositionedNode secondNode = (PositionedNode) second;

            edge = new EdgeConstraint(firstNode.node(), secondNode.node());
            edges.add(edge);
        }
    }
}
