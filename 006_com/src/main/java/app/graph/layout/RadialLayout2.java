/*
 * Places a graph's nodes on a circle, choosing a subset as the ring (the selection) and letting
 * force-driven animation arrange the other nodes inside it. For graphs of more than eight nodes,
 * placeNodesOnCircle builds one incremental LayoutDataProvider with a cooling schedule and hands
 * it to runInitialPhase and/or runMainPhase and then to runRefinement; graphs that fail that test
 * get a plain superclass ring. placeNodesEvenly follows a similar path, with placeNodes choosing
 * the ring. The shared state is the node map fixedMask: placeNodes, filterByRadius,
 * mergeCloseNodes and refineSelection mark ring nodes in it, and resetUnfixed, scaleUnfixed and
 * the other helpers read it, so an entry point must create it before any helper runs. Most loops
 * snapshot stopFlag into a local first and stop after one element when it is nonzero.
 */
package app.graph.layout;

import app.distortion.Displacement;
import app.geom.Box2;
import app.geom.Point2;
import app.geom.Size;
import app.geom.Sorter;
import app.layout.EdgeRouter;
import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.ElementList;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import app.graph.layout2.ForceRule;
import app.graph.layout2.LayoutEngine;
import graph.centrality.GraphChecker;
import graph.centrality.GraphPartitions;
import graph.centrality.LayoutStrategy;
import graph.centrality.SubgraphSplitter;
import graph.transform.GraphRemover;
import graph.transform.NumberUtil;
import app.transform.SeededRandom;
import layout.force.AnchorForce;
import layout.force.AnimationStep;
import layout.force.CoolingSchedule;
import layout.force.LayoutDataProvider;
import app.graph.layout2.force.LocalizedStrings;
import layout.force.RepulsionForce;

import java.awt.geom.Rectangle2D;
import java.util.Iterator;

/**
 * Circular layout with iterative refinement.
 *
 * <p>Combines initial ring placement with force-directed optimization.
 * Uses gradual expansion to find balanced layout within area constraints.
 *
 */
class RadialLayout2 extends CircularLayouter {

    /** Maximum ring expansion iterations */
    private static final int DEFAULT_RING_LIMIT = 5;

    /** Fixed node storage */
    private TypedStore       fixedMask;

    /** Node map used during the main phase */
    private TypedStore       fixedGraphState;

    /** Nodes that should remain fixed */
    private ElementList     fixedNodes;

    /** Spring force system */
    private AnchorForce           springSystem;

    /** Selected nodes for positioning */
    private ElementList     selection;

    /** Constrained mode flag */
    private boolean         constrained;

    /** Original node count */
    private int             nodeLimit;

    /** Maximum allowed radius */
    private double          maxRadiusLimit;

    /** All current nodes */
    private ElementList     currentNodes;

    /**
     * Creates layout engine.
     */
    public RadialLayout2() {
        // Starts unconstrained with an empty selection; the time budget of the first force run in
        // placeNodesOnCircle subtracts this selection's size from the node count.
        constrained = false;
        selection = new ElementList();
    }

    /**
     * Checks constrained mode.
     */
    public boolean isConstrained() {
        // When true, placeNodesOnCircle runs runInitialPhase first and reaches runMainPhase only
        // if stopFlag is nonzero afterwards, and placeNodesEvenly skips placeNodes and goes
        // straight to runInitialPhase and runRefinement.
        return constrained;
    }

    /**
     * Sets constrained mode.
     */
    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
    }

    /**
     * Gets selected nodes.
     */
    public ElementList getSelection() {
        // Returns the field itself; each phase reassigns it, so a list obtained earlier may no
        // longer be the one in use.
        return selection;
    }

    /**
     * Sets nodes that should remain fixed.
     */
    public void setFixedNodes(ElementList fixedNodes) {
        // placeNodesOnCircle replaces null with an empty list, and the list's size is a floor for
        // its threshold; placeNodes and refineSelection mark each listed node in fixedMask so that
        // it stays on the ring.
        this.fixedNodes = fixedNodes;
    }

    /**
     * Sets the time limit of the layouter's schedule.
     */
    public void setStepLimit(LayoutDataProvider anim, long limit) {
        // The cast assumes the provider's cooling object is a CoolingSchedule and throws
        // ClassCastException otherwise; runRefinement calls this with a value of at least 200.
        CoolingSchedule schedule = (CoolingSchedule) anim.getCooling();
        schedule.setMaxTime(limit);
    }

    /**
     * Main layout entry point.
     */
    double placeNodesOnCircle(NodeCursor nodes, double radius) {

        // totalSpan over 2π is the radius of a circle whose circumference is totalSpan, so the
        // limit is the larger of that and the requested radius; with totalSpan 628 and radius 50
        // it is about 100. runRefinement shrinks the drawing to this limit under autoRadius.
        maxRadiusLimit = Math.max(totalSpan / (Math.PI * 2), radius);

        if (fixedNodes == null) {
            fixedNodes = new ElementList();
        }

        // The threshold is the fixed-node count or 4(√n − 1) + 1 truncated, whichever is larger;
        // for 25 nodes and 3 fixed ones it is 4·4 + 1 = 17. runMainPhase passes it to placeNodes
        // as the number of best-ranked nodes to put on the ring.
        int threshold = Math.max(fixedNodes.size(),
                (int)(4 * (Math.sqrt(graph.nodeCount()) - 1) + 1));

        // nodeLimit lets mergeCloseNodes stop once the ring holds every node; currentNodes keeps
        // the cursor's order, which placeNodes uses as node indices.
        nodeLimit = graph.nodeCount();
        currentNodes = new ElementList(nodes);

        // For n ≥ 9 the formula part of the threshold never exceeds n, because n − 4√n + 3 = (√n −
        // 1)(√n − 3) ≥ 0. The second test therefore fails only when there are more fixed nodes
        // than graph nodes, and such cases take the plain ring branch below.
        if (graph.nodeCount() > 8 && graph.nodeCount() > threshold - 1) {

            // Ring nodes are marked in this map by every helper below; it is disposed after
            // refinement.
            fixedMask = graph.createNodeMap();

            // A single incremental provider with one AnimationStep is handed to each phase, and
            // the main and refinement phases attach their forces and listeners to it.
            LayoutDataProvider anim = new LayoutDataProvider(false);
            AnimationStep step = new AnimationStep();
            anim.add(step);
            anim.setIncremental(true);

            // The budget is 1000·(free nodes)^0.75 with a floor of 500: 25 nodes and an empty
            // selection give 25^0.75 ≈ 11.18, so 11180, while one free node gives 1000.
            long maxTime = Math.max((long)(1000 *
                    Math.pow(graph.nodeCount() -
                    selection.size(), 0.75)), 500);
            CoolingSchedule schedule = new CoolingSchedule();
            schedule.setMaxTime(maxTime);
            schedule.setMinRatio(0.05);
            schedule.setMinSpeed(0.03);
            anim.add(schedule);

            anim.add(new SizeAdjuster());
            anim.add(new UnitScaleReset(this));

            double result;
            // In constrained mode the initial phase's distance is the result unless stopFlag is
            // nonzero, in which case runMainPhase overwrites it; the threshold goes in as
            // runMainPhase's nodeLimit parameter, not the field.
            if (constrained) {
                result = runInitialPhase(anim, step);
                if (stopFlag != 0) {
                    result = runMainPhase(anim, 
                            radius, threshold, step);
                }
            } else {
                result = runMainPhase(anim, 
                        radius, threshold, step);
            }

            // Refinement starts from the phase's radius with the layouter's own spacing and
            // returns the final ring radius.
            double finalRadius = runRefinement(anim, 
                    result, step, spacing);
            graph.disposeNodeMap(fixedMask);

            return finalRadius;

        } else {

            // Small graph: simple placement
            setStartAngle(Math.PI / graph.nodeCount());
            // Every node goes on the ring here, with start angle π/n (22.5° for 8 nodes), so the
            // selection becomes the whole list in cursor order.
            selection = currentNodes;
            return super.placeNodesOnCircle(currentNodes.nodes(), radius);

        }
    }

    /**
     * Initial phase: prepare graph for positioning.
     */
    private double runInitialPhase(
            LayoutDataProvider anim,
            AnimationStep step) {

        // Snapshot of stopFlag; when it is nonzero at entry, each loop in this method stops after
        // its first element, and the component-edge loop leaves the labelled block early.
        int alive = stopFlag;

        LayoutEngine layout;

        // Labelled so the edge-removal loop can leave the whole block, skipping the rescale, while
        // the centering that follows still runs.
        initialize:
        if (!centered) {

            selection = new ElementList();

            // A connected graph keeps the empty list, so no edges are removed; otherwise the
            // chain's edges take part in the layout and are removed from the graph right after it.
            EdgeList components = new EdgeList();
            if (!GraphChecker.isConnected(graph)) {
                components = GraphPartitions.componentChain(graph);
            }

            layout = new LayoutEngine();

            // A deterministic, size-aware layout whose preferred edge length and node distance
            // both equal spacing, so the drawing's scale follows the layouter's spacing.
            layout.setCompactness(0.3);
            layout.setNodeSizeAware(true);
            layout.setDeterministic(true);
            layout.setQuality(0.5);
            layout.setEdgeLength(spacing);
            layout.setNodeDistance(spacing);
            layout.applyDefaults();

            layout.doLayout(graph);

            if (components.size() > 0) {
                EdgeCursor ec = components.edges();
                while (true) {
                    if (!ec.ok()) {
                        break;
                    }
                    Edge edge = ec.edge();
                    graph.removeEdge(edge);
                    ec.next();
                    if (alive != 0) {
                        break initialize;
                    }
                }
            }

            // With a fixed radius, positions are scaled so the farthest node centre lands on
            // circleRadius: a farthest node at 200 and a circleRadius of 100 give factor 0.5.
            if (!autoRadius) {
                double newRadius = maxRadius();
                Displacement adj = new Displacement();
                adj.setScaleFactor(circleRadius / newRadius);
                adj.apply(graph);
            }
        }

        // The tracer reports its ring nodes into fixedMask and is enabled only under autoRadius.
        BoundaryTracer filter = new BoundaryTracer();

        filter.setListener(fixedMask);
        filter.setEnabled(autoRadius);

        // Shifts every node so the bounding box centre sits at the origin; maxRadius, the atan2
        // angles and all later scaling are measured from there.
        Rectangle2D bounds =
                EdgeRouter.nodesBounds(graph,
                graph.nodes());
        Point2 center = new Point2(bounds.getCenterX(),
                bounds.getCenterY());

        double cx = center.getX();
        double cy = center.getY();

        NodeCursor nc = graph.nodes();
        while (true) {
            if (!nc.ok()) {
                break;
            }
            Node3 node = nc.node();
            graph.moveBy(node, -cx, -cy);
            nc.next();
            if (alive != 0) {
                break;
            }
        }

        // A fresh layout uses the largest node extent as the offset; otherwise the offset is half
        // the box diagonal, so a 300 by 400 box gives √(150² + 200²) = 250.
        if (!centered && alive == 0) {
            filter.setOffset(maxNodeExtent);
            filter.setDone(false);
        } else {
            double halfH = bounds.getHeight() / 2.0;
            double halfW = bounds.getWidth() / 2.0;
            filter.setOffset(Math.sqrt(
                    halfH * halfH + halfW * halfW));
            filter.setDone(false);
        }

        if (!autoRadius) {
            filter.setRadius(circleRadius);
        }

        // The tracer's result becomes the ring selection, and its distance is returned as the
        // radius for the next phase.
        filter.build(graph);
        selection = filter.getResult();

        return filter.getDistance();

    }

    /**
     * Main phase: position nodes on circle.
     */
    private double runMainPhase(LayoutDataProvider anim,
                                 double radius, 
                                 int nodeLimit, 
                                 AnimationStep step) {

        fixedGraphState = graph.createNodeMap();

        LayoutStrategy seq = getSequencer();

        double result;

        // With a centred RadialSequencer, refineSelection picks the ring from distances around the
        // centroid, and the ring starts at the angle of the first selected node as seen from the
        // sequencer's centre, so that node keeps its direction.
        if (centered && seq instanceof RadialSequencer) {
            refineSelection();

            Node3 first = selection.firstNode();

            double cx = 0.0;
            double cy = 0.0;
            cx = ((RadialSequencer) seq).getCenter().getX();
            cy = ((RadialSequencer) seq).getCenter().getY();

            setStartAngle(Math.atan2(graph.getCenterY(first) - cy,
                    graph.getCenterX(first) - cx));
            result = super.placeNodesOnCircle(
                    selection.nodes(), radius);

            // If stopFlag is nonzero, the centroid-based ring is replaced by the neighbour-based
            // choice from placeNodes.
            if (stopFlag != 0) {
                placeNodes(nodeLimit, graph.nodeCount());
                setStartAngle(Math.PI /
                        selection.nodes().size());
                result = super.placeNodesOnCircle(
                        selection.nodes(), radius);
            }

        } else {

            // placeNodes marks the best-ranked nodes as the ring; for k = 12 ring nodes, π/k gives
            // a start angle of 15°.
            placeNodes(nodeLimit, graph.nodeCount());
            setStartAngle(Math.PI /
                    selection.nodes().size());
            result = super.placeNodesOnCircle(
                    selection.nodes(), radius);

        }

        // Every node not on the ring goes to the origin, so the force run below starts all of them
        // from the centre.
        resetUnfixed();

        // A spring with natural length result and stiffness 0.2·result acts on single nodes at
        // constant weight; a radius of 150 gives a stiffness of 30.
        springSystem = new PositionUpdater(this);
        springSystem.setNaturalLength(result);
        springSystem.setStiffness(0.2 * result);
        LocalizedStrings seg = new LocalizedStrings(springSystem, LocalizedStrings.SINGLE_NODE, 0, 1);
        seg.setWeight(1);
        seg.setMode(LocalizedStrings.CONSTANT);
        anim.add(seg);

        // The area listener gets cumulative step result and rate 0.2·result; it and the spring
        // segment are removed after this run, so refinement adds its own forces to a provider
        // without them.
        AreaScaler updater = new AreaScaler(this);
        anim.addListener(updater);
        updater.setCumulativeStep(result);
        updater.setRate(.2 * result);

        anim.setNodeDistance(spacing);
        anim.setEdgeLength(spacing);
        // Squared attraction for this run; runRefinement later sets a cubic repulsion exponent on
        // the same step.
        step.setAttractionExponent(2);
        anim.runLayout(graph);
        anim.removeListener(updater);
        anim.remove(seg);

        graph.disposeNodeMap(fixedGraphState);

        // After the run, nodes whose centres lie within max(maxNodeExtent/2, spacing) of the
        // farthest one join the ring: a farthest node at 200 with a margin of 20 marks every node
        // at 180 or more.
        double maxRadius = maxRadius();
        filterByRadius(maxRadius, Math.max(maxNodeExtent / 2.0, spacing));
        // Unmarked nodes sitting between two adjacent ring nodes are then inserted into the ring.
        mergeCloseNodes();

        // filterByRadius sorted the ring by atan2, so the first node has the smallest angle;
        // starting there keeps the ring order matching the nodes' angular order.
        Node3 first = selection.firstNode();
        setStartAngle(Math.atan2(graph.getCenterY(first), graph.getCenterX(first)));
        return super.placeNodesOnCircle(selection.nodes(),
                maxRadius);

    }

    /**
     * Refinement phase: optimize positions with spring forces.
     */
    private double runRefinement(LayoutDataProvider anim,
                                  double radius, 
                                  AnimationStep step, 
                                  double spacing) {

        // When stopFlag is nonzero at entry, loops below stop after one element, and both the step
        // budget and the final even placement change.
        int alive = stopFlag;

        // A centred auto radius is never below the radius whose circumference is totalSpan.
        if (autoRadius && centered) {
            radius = Math.max(radius,
                    totalSpan / (Math.PI * 2));
        }

        // Shrinks positions but not node sizes when the radius exceeds the limit: radius 300 with
        // limit 200 gives factor ≈ 0.667 and a radius of 200.
        if (autoRadius && radius > maxRadiusLimit) {
            double factor = maxRadiusLimit / radius;
            Displacement adj = new Displacement();
            adj.setScaleFactor(factor);
            adj.setScaleNodeSize(false);
            adj.apply(graph);
            radius = maxRadiusLimit;
        }

        // Cubic repulsion acts between node pairs closer than max(spacing, maxNodeExtent), with
        // strength spacing, quarter weight and decreasing mode.
        step.setRepulsionExponent(3);
        anim.setEdgeLength(spacing);
        anim.setNodeDistance(spacing);

        LocalizedStrings seg = new LocalizedStrings(
                new RepulsionForce(), LocalizedStrings.NODE_PAIRS, 0,
                Math.max(spacing, maxNodeExtent));
        RepulsionForce force =
                (RepulsionForce) seg.getForce();
        force.setStrength(spacing);
        seg.setWeight(0.25);
        seg.setMode(LocalizedStrings.DECREASING);
        anim.add(seg);

        // A fresh anchor spring uses radius minus the larger of spacing/2 and extent/2 as its
        // length: radius 200, spacing 40 and extent 30 give length 20, natural length 180 and
        // stiffness 20.
        springSystem = new AnchorForce();
        double length =
                Math.max(spacing / 2.0,
                maxNodeExtent / 2.0);
        springSystem.setNaturalLength(
                radius - length);
        springSystem.setStiffness(length);

        seg = new LocalizedStrings(springSystem, LocalizedStrings.SINGLE_NODE, 0, 1);
        anim.add(seg);
        seg.setWeight(1);

        // Under autoRadius in unconstrained mode, the budget is the schedule's current maximum
        // unless stopFlag was nonzero; otherwise it is 1000·(free nodes)^0.75, so 25 nodes with 9
        // on the ring give 16^0.75 = 8, or 8000. The call below floors it at 200.
        long duration;
        if (autoRadius && !constrained) {
            duration = anim.getTimer().getMaxTime();
            if (alive != 0) {
                duration = (long) (1000 *
                        Math.pow(graph.nodeCount() -
                        selection.size(), 0.75));
            }
        } else {
            duration = (long) (1000 *
                    Math.pow(graph.nodeCount() -
                    selection.size(), 0.75));
        }

        setStepLimit(anim, Math.max(200, duration));
        anim.runLayout(graph);

        // The fixed seed 42 makes this extra ForceRule pass give the same result for the same
        // input on every run.
        if (autoRadius) {
            SeededRandom rng = new SeededRandom(42);
            new ForceRule(rng, spacing)
                .doLayout(graph);
        }

        // targetRadius keeps the requested radius for the interior scale factor below, while
        // radius becomes the actual farthest centre distance.
        double targetRadius = radius;
        radius = maxRadius();

        // Nodes within half a node extent of the farthest one become ring nodes, sorted by angle.
        filterByRadius(radius, maxNodeExtent / 2.0);

        Node3 first = selection.firstNode();
        double angle = Math.atan2(graph.getCenterY(first),
                graph.getCenterX(first));

        double innerMax = 0.0;

        // Under autoRadius the ring radius comes from the superclass placement; otherwise nodes
        // are spread evenly with interval 0, and radius stays the measured value.
        if (autoRadius) {
            setStartAngle(angle);
            radius = super.placeNodesOnCircle(selection.nodes(),
                    radius);
            if (alive != 0) {
                setStartAngle(angle);
                super.placeNodesEvenly(selection.nodes(), 0.0);
            }
        } else {
            setStartAngle(angle);
            super.placeNodesEvenly(selection.nodes(), 0.0);
        }

        // innerMax ends as the largest width or height of any ring node.
        NodeCursor nc = selection.nodes();
        while (true) {
            if (!nc.ok()) {
                break;
            }
            Size bounds = graph.getBounds(nc.node());
            innerMax = Math.max(innerMax, bounds.getHeight());
            innerMax = Math.max(innerMax, bounds.getWidth());
            nc.next();
            if (alive != 0) {
                break;
            }
        }

        // Interior nodes move outward only when the ring has room beyond the requested radius:
        // radius 220, innerMax 20 and target 180 give 200/180 ≈ 1.11, while a factor of 1 or less
        // leaves them in place.
        double factor = (radius - innerMax) / targetRadius;

        if (factor > 1.0) {
            scaleUnfixed(factor);
        }

        // Overlap removal: pairs whose boxes, padded by spacing/2, overlap are collected and then
        // pruned of pairs already far enough apart. While any pair remains, every node is pushed
        // outward by step1, for at most DEFAULT_RING_LIMIT rounds, since the counter test passes
        // for 0 through 4.
        if (autoRadius) {
            NodeCursor cursor = graph.nodes();
            ChainList pairs =
                    buildCandidates(cursor, spacing);
            pruneCandidates(pairs, spacing);

            double nextRadius = radius;
            // The step is a fifth of the largest ring node, with a minimum of 5: innerMax 40 gives
            // 8, so a radius of 200 grows to 208 with factor 1.04.
            double step1 = Math.max(innerMax / 5.0, 5.0);

            int limit = 0;
            while (true) {
                if (pairs.isEmpty() ||
                        limit++ >= DEFAULT_RING_LIMIT) {
                    break;
                }

                double expanded = nextRadius + step1;
                factor = expanded / nextRadius;
                scaleNodes(factor);
                pruneCandidates(pairs, spacing);
                nextRadius = expanded;
                if (alive != 0) {
                    break;
                }
            }
        }

        return radius;

    }

    /**
     * Scales all node positions.
     */
    private void scaleNodes(double factor) {
        // Scales every centre about the origin, ring nodes included; node sizes stay the same.
        int alive = stopFlag;
        NodeCursor cursor = graph.nodes();
        while (true) {
            if (!cursor.ok()) {
                break;
            }
            Node3 node = cursor.node();
            double x = graph.getCenterX(node);
            double y = graph.getCenterY(node);
            graph.setCenter(node,
                    x * factor, y * factor);
            cursor.next();
            if (alive != 0) {
                break;
            }
        }
    }

    /**
     * Expands a bounding rectangle by padding.
     *
     * @param bounds the original bounding rectangle
     * @param padding expansion amount on each side
     * @return a new inflated Box2
     */
    private static Box2 inflateBounds(
            Box2 bounds,
            double padding) {
        // Grows the box by the padding on all four sides: origin (10, 10) and size 20×20 with
        // padding 5 become origin (5, 5) and size 30×30.
        return new Box2(
                bounds.getOriginX() - padding,
                bounds.getOriginY() - padding,
                bounds.getWidth() + padding * 2.0,
                bounds.getHeight() + padding * 2.0);
    }

    /**
     * Removes pairs that are no longer within distance.
     */
    private void pruneCandidates(ChainList pairs,
                                  double minDist) {
        // Drops each pair whose withinDistance test fails for minDist, keeping only pairs that are
        // still too close.
        int alive = stopFlag;
        Cursor2 cursor = pairs.cursor();
        while (true) {
            if (!cursor.ok()) {
                break;
            }
            NodePair pair = (NodePair) cursor.current();
            if (!pair.withinDistance(minDist)) {
                pairs.removeAt(cursor);
            }
            cursor.next();
            if (alive != 0) {
                break;
            }
        }
    }

    /**
     * Builds candidate node pairs with expanded bounds.
     */
    private ChainList buildCandidates(NodeCursor cursor,
                                         double minDist) {
        // Each box is padded by half of minDist, so two padded boxes overlap when the raw boxes'
        // gaps along both axes are under minDist; Sorter.findOverlaps hands overlapping measures
        // to the collector, whose pairs are returned.
        int alive = stopFlag;
        ChainList metrics = new ChainList();
        double padding = minDist * 0.5;
        while (true) {
            if (!cursor.ok()) {
                break;
            }
            Node3 node = cursor.node();
            Box2 bounds = graph.getBounds(node);
            bounds = inflateBounds(bounds, padding);
            metrics.add(new NodeMeasure(
                    node, bounds));
            cursor.next();
            if (alive != 0) {
                break;
            }
        }
        PairCollector visitor = new PairCollector(this);
        Sorter.findOverlaps(metrics, visitor);
        return visitor.getPairs();
    }

    /**
     * Assigns ring positions to nodes based on neighbors.
     */
    private void placeNodes(int threshold, int limit) {

        // Ranks nodes by how far their neighbours lie from them in currentNodes order and puts the
        // best-ranked ones on the ring. Fixed nodes get level −1, tree leaves get 0, and other
        // nodes get the sum over their edges of the cyclic index distance minus 1.
        int alive = stopFlag;
        TypedStore ringLevel = graph.createNodeMap();
        int total = graph.nodeCount();

        // Pre-fixed nodes are marked first so they receive level −1 in the ranking loop.
        if (fixedNodes != null) {
            Iterator<Node3> iter =
                    fixedNodes.iterator();
            while (true) {
                if (!iter.hasNext()) {
                    break;
                }
                Node3 node = iter.next();
                fixedMask.setBoolean(node, true);
                if (alive != 0) {
                    break;
                }
            }
        }

        // idMap maps each node to its index in currentNodes; order starts as the same sequence and
        // is sorted later.
        Node3[] order = currentNodes.toNodeArray();
        TypedStore idMap =
                graph.createNodeMap();

        int index = 0;
        NodeCursor nc = currentNodes.nodes();
        while (true) {
            if (!nc.ok()) {
                break;
            }
            Node3 node = nc.node();
            idMap.setInt(node, index++);
            nc.next();
            if (alive != 0) {
                break;
            }
        }

        // In a tree, degree-1 nodes get level 0 and so always qualify for the ring below.
        boolean single = SubgraphSplitter.isTree(graph);

        int idx = 0;

        // The outer loop handles one index per pass via continue; once idx reaches the array
        // length, it falls through to the sort and selection code, which runs once and returns.
        while (true) {
            if (idx < order.length) {

                Node3 node = order[idx];
                boolean fixed =
                        fixedMask.getBoolean(node);
                if (alive != 0) {
                    continue;
                }
                if (fixed) {
                    ringLevel.setInt(node, -1);
                } else if (single &&
                        node.degree() == 1) {
                    ringLevel.setInt(node, 0);
                } else {

                    int sum = 0;
                    EdgeCursor edges = node.edges();

                    while (true) {
                        if (!edges.ok()) {
                            break;
                        }
                        Edge edge = edges.edge();
                        Node3 other = edge.opposite(node);
                        int pos =
                                idMap.getInt(other);

                        // Cyclic index distance minus 1, so an edge to the immediate neighbour in
                        // the order adds 0: with 10 nodes, node 2 linked to 3 and 9 gets min(1, 9)
                        // − 1 = 0 plus min(7, 3) − 1 = 2, so level 2.
                        if (idx > pos) {
                            int m = Math.min(idx - pos,
                                    pos + total - idx);
                            m -= 1;
                            if (alive != 0) {
                                m = Math.min(
                                        pos - idx,
                                        total + idx - pos)
                                        - 1;
                            }
                            sum += m;
                        } else {
                            sum += Math.min(
                                pos - idx,
                                total + idx - pos)
                                - 1;
                        }
                        edges.next();
                        if (alive != 0) {
                            break;
                        }
                    }

                    ringLevel.setInt(node, sum);

                }

                idx++;
                if (alive == 0) {
                    continue;
                }
            }

            NumberUtil.sort(order,
                    NumberUtil.createIntComparator(ringLevel));

            // Among the first limit sorted nodes, the first threshold ones and any with level 0 or
            // below are marked; idx counts every marked node, so level-0 nodes also use up
            // threshold slots.
            idx = 0;
            int count = 0;
            while (true) {
                if (count >= limit) {
                    break;
                }
                Node3 node = order[count];
                if (idx < threshold ||
                        ringLevel.getInt(node) <= 0) {
                    fixedMask.setBoolean(node, true);
                    idx++;
                }
                count++;
                if (alive != 0) {
                    break;
                }
            }

            // The ring keeps currentNodes order, not level order, so marked nodes stay in their
            // original sequence.
            ElementList adopted = new ElementList();
            nc = currentNodes.nodes();
            while (true) {
                if (!nc.ok()) {
                    break;
                }
                Node3 node = nc.node();
                boolean fixed =
                        fixedMask.getBoolean(node);
                if (alive != 0) {
                    break;
                }
                if (fixed) {
                    adopted.add(node);
                }
                nc.next();
                if (alive != 0) {
                    break;
                }
            }

            selection = adopted;

            int size = selection.size();

            // Unplaced nodes lying between two adjacent ring nodes are then pulled into the ring.
            if (size <= limit) {
                mergeCloseNodes();
            }

            graph.disposeNodeMap(ringLevel);
            graph.disposeNodeMap(idMap);

            return;

        }
    }

    /**
     * Marks nodes between two neighbors as fixed.
     */
    private void mergeCloseNodes() {

        // Repeats passes over unmarked nodes until a pass inserts nothing. A node with exactly two
        // marked neighbours that are adjacent on the ring in either direction is inserted between
        // them and marked; with ring A, B, C, a node X next to C and A goes after C, between C and
        // A.
        int alive = stopFlag;

        // Nothing to do once the ring holds nodeLimit nodes; the same test inside the loop stops
        // early.
        if (selection.size() >= nodeLimit) {
            return;
        }

        ElementList remaining =
                new ElementList();
        NodeCursor nc = graph.nodes();

        while (true) {
            if (!nc.ok()) {
                break;
            }
            Node3 node = nc.node();
            boolean fx = fixedMask.getBoolean(node);
            if (alive != 0) {
                break;
            }
            if (!fx) {
                remaining.add(node);
            }
            nc.next();
            if (alive != 0) {
                break;
            }
        }

        boolean updated;
        do {
            updated = false;

            nc = remaining.nodes();

            while (true) {
                if (!nc.ok()) {
                    break;
                }
                Node3 node = nc.node();

                ElementList neighbors =
                        new ElementList();

                NodeCursor nc2 = node.neighbors();
                while (true) {
                    if (!nc2.ok()) {
                        break;
                    }
                    Node3 other = nc2.node();
                    boolean fx =
                            fixedMask.getBoolean(other);
                    if (alive != 0) {
                        break;
                    }
                    if (fx) {
                        neighbors.add(other);
                    }
                    nc2.next();
                    if (alive != 0) {
                        break;
                    }
                }

                // Only exactly two marked neighbours qualify; a node with one, or with three or
                // more, is left for a later pass or stays unplaced.
                if (neighbors.size() == 2) {
                    Node3 prev = neighbors.firstNode();
                    Node3 next = neighbors.lastNode();

                    ListCell cellA =
                            selection.findCell(prev);
                    ListCell cellB =
                            selection.findCell(next);

                    // cyclicSucc wraps from the last cell to the first, so neighbours at the two
                    // ends of the list count as adjacent.
                    if (selection.cyclicSucc(cellA) == cellB) {
                        selection.insertAfter(node, cellA);
                        fixedMask.setBoolean(node, true);
                        remaining.remove(node);
                        updated = true;
                    } else if (selection.cyclicSucc(cellB) == cellA) {
                        selection.insertAfter(node, cellB);
                        fixedMask.setBoolean(node, true);
                        remaining.remove(node);
                        updated = true;
                    }
                }

                if (selection.size() >= nodeLimit) {
                    return;
                }

                nc.next();
                if (alive != 0) {
                    break;
                }
            }

        } while (alive == 0 && updated);

    }

    /**
     * Scales all non-fixed nodes.
     */
    private void scaleUnfixed(double factor) {
        // Scales unmarked centres about the origin and leaves the ring where it is.
        int alive = stopFlag;
        NodeCursor nc = graph.nodes();
        while (true) {
            if (!nc.ok()) {
                break;
            }
            Node3 node = nc.node();
            if (!fixedMask.getBoolean(node)) {
                double x = graph.getCenterX(node);
                double y = graph.getCenterY(node);
                graph.setCenter(node,
                        x * factor, y * factor);
            }
            nc.next();
            if (alive != 0) {
                break;
            }
        }
    }

    /**
     * Gets maximum node distance from origin.
     */
    private double maxRadius() {
        // Returns the largest centre distance from the origin, ignoring node size, and 0 for an
        // empty graph; a node at (30, 40) gives 50.
        int alive = stopFlag;
        double maxRadius = 0.0;
        NodeCursor nc = graph.nodes();
        while (true) {
            if (!nc.ok()) {
                break;
            }
            Node3 node = nc.node();
            double x = graph.getCenterX(node);
            double y = graph.getCenterY(node);
            maxRadius = Math.max(maxRadius,
                    Math.sqrt(x * x + y * y));
            if (alive != 0) {
                break;
            }
            nc.next();
            if (alive != 0) {
                break;
            }
        }
        return maxRadius;
    }

    /**
     * Filters nodes within radius and sorts by angle.
     */
    private void filterByRadius(double radius,
                                 double eps) {

        // Marks nodes at distance ≥ radius − eps, collects every marked node and sorts them by
        // atan2 around the origin into the new selection; with radius 200 and eps 15, a node at
        // 186 joins the ring.
        int alive = stopFlag;

        ElementList updated =
                new ElementList();
        NodeCursor nc = graph.nodes();

        while (true) {
            if (!nc.ok()) {
                break;
            }
            Node3 node = nc.node();
            double x = graph.getCenterX(node);
            double y = graph.getCenterY(node);
            double distance = Math.sqrt(x * x + y * y);
            if (alive != 0) {
                return;
            }
            if (distance >= radius - eps) {
                fixedMask.setBoolean(node, true);
            }
            if (fixedMask.getBoolean(node)) {
                updated.add(node);
            }
            nc.next();
            if (alive != 0) {
                break;
            }
        }

        // Sort by angle
        NumberUtil.sort(updated,
                new AngleComparator(this));

        // AngleComparator orders by ascending atan2 in (−π, π], so the ring starts just past −π
        // and proceeds by increasing angle.
        selection = updated;

    }

    /**
     * Places nodes evenly on circle.
     */
    void placeNodesEvenly(NodeCursor nodes,
                           double interval) {

        // Creates its own fixedMask and provider, as placeNodesOnCircle does, and records the node
        // count for mergeCloseNodes.
        fixedMask = graph.createNodeMap();

        currentNodes = new ElementList(nodes);

        LayoutDataProvider anim = new LayoutDataProvider(false);
        AnimationStep step = new AnimationStep();
        anim.add(step);
        anim.setIncremental(true);
        anim.add(new SizeAdjuster());
        anim.add(new UnitScaleReset(this));

        nodeLimit = graph.nodeCount();

        // Unconstrained: the 8 best-ranked nodes, plus every node with level 0 or below, form the
        // ring.
        if (!constrained) {

            placeNodes(8, nodeLimit);

            // If some nodes remain off the ring, the ring is spread evenly, the rest reset to the
            // origin, and refinement runs with spacing circleRadius/√n; a radius of 300 and 36
            // nodes give 50.
            if (graph.nodeCount() > 8 &&
                    graph.nodeCount() > selection.size()) {

                setStartAngle(Math.PI / selection.size());
                super.placeNodesEvenly(selection.nodes(), 0.0);

                resetUnfixed();

                runRefinement(anim, circleRadius,
                        step, circleRadius /
                        Math.sqrt(graph.nodeCount()));

                // A nonzero stopFlag triggers a second pass that reruns the initial phase and then
                // refinement.
                if (stopFlag != 0) {
                    runInitialPhase(anim, step);
                    runRefinement(anim, circleRadius,
                            step, circleRadius /
                            Math.sqrt(graph.nodeCount()));
                }

            } else {

                // Otherwise every node goes on the ring, starting at π/n, and the whole list
                // becomes the selection.
                setStartAngle(Math.PI / graph.nodeCount());
                super.placeNodesEvenly(currentNodes.nodes(),
                        0.0);
                selection = currentNodes;
                return;

            }

        } else {

            // Constrained mode skips the ranking and goes straight to the initial phase and
            // refinement.
            runInitialPhase(anim, step);
            runRefinement(anim, circleRadius,
                    step, circleRadius /
                    Math.sqrt(graph.nodeCount()));

        }

        graph.disposeNodeMap(fixedMask);

    }

    /**
     * Resets non-fixed nodes to origin.
     */
    void resetUnfixed() {
        // Moves every unmarked node to the origin; fixedMask must already exist.
        int alive = stopFlag;
        NodeCursor cursor = graph.nodes();
        while (true) {
            if (!cursor.ok()) {
                break;
            }
            Node3 node = cursor.node();
            if (!fixedMask.getBoolean(node)) {
                graph.setCenter(node, 0.0, 0.0);
            }
            cursor.next();
            if (alive != 0) {
                break;
            }
        }
    }

    /**
     * Filters selection using standard deviation from centroid.
     */
    private void refineSelection() {

        // Picks the ring from distances to the centroid: nodes beyond two standard deviations are
        // hidden, the tracer runs around the centroid, and nodes near the mean distance of its
        // result are marked and then ordered by the sequencer.
        int alive = stopFlag;

        Point2 centroid = computeCentroid(graph.nodes());

        double sum = 0.0;
        double sumSq = 0.0;
        double n = graph.nodeCount();

        NodeCursor nc = graph.nodes();

        while (true) {
            if (!nc.ok()) {
                break;
            }
            Node3 node = nc.node();
            double dist =
                    centroid.distanceTo(graph.getCenter(node));
            sum += dist;
            if (alive != 0) {
                break;
            }
            sumSq += dist * dist;
            nc.next();
            if (alive != 0) {
                break;
            }
        }

        double mean = sum / n;
        // Sample variance from running sums: distances 3, 4 and 5 give sum 12 and squares 50, so
        // (3·50 − 144)/(3·2) = 1, a standard deviation of 1.
        double variance = (n * sumSq - sum * sum) / (n * (n - 1.0));

        // Rounding in the subtraction can go slightly negative, which would make the square root
        // NaN.
        if (variance < 0.0) {
            variance = 0.0;
        }

        double stdDev = Math.sqrt(variance);

        ElementList outliers =
                new ElementList();

        // Outliers are sought only when the spread exceeds 0.1; with mean 4 and deviation 1, any
        // node closer than 2 or farther than 6 is removed.
        if (stdDev > 0.1) {
            NodeCursor c = graph.nodes();
            while (true) {
                if (!c.ok()) {
                    break;
                }
                Node3 node = c.node();
                double dist =
                        centroid.distanceTo(graph.getCenter(node));
                if (dist < mean - 2.0 * stdDev ||
                    dist > mean + 2.0 * stdDev) {
                    outliers.add(node);
                }
                c.next();
                if (alive != 0) {
                    break;
                }
            }
        }

        // Outliers are removed only while the tracer runs, and restoreAll is called right after
        // it.
        GraphRemover removal = new GraphRemover(graph);
        removal.removeNodes(outliers);

        BoundaryTracer filter = new BoundaryTracer();

        // The tracer works around the centroid, with radius and offset both equal to the mean
        // distance, and reports into fixedMask.
        filter.setDone(true);
        filter.setOrigin(centroid);
        filter.setListener(fixedMask);
        filter.setEnabled(false);

        filter.setRadius(mean);
        filter.setOffset(mean);

        filter.setDone(true);

        filter.build(graph);

        ElementList result =
                filter.getResult();

        removal.restoreAll();

        // Second pass: the centroid is recomputed from the tracer's nodes, and their mean distance
        // to it is found.
        centroid = computeCentroid(result.nodes());

        // Second pass
        mean = 0.0;
        n = result.size();

        nc = result.nodes();
        while (true) {
            if (!nc.ok()) {
                break;
            }
            Node3 node = nc.node();
            mean +=
                    centroid.distanceTo(graph.getCenter(node));
            nc.next();
            if (alive != 0) {
                break;
            }
        }

        mean /= n;

        nc = graph.nodes();
        while (true) {
            if (!nc.ok()) {
                break;
            }
            Node3 node = nc.node();
            double dist =
                    centroid.distanceTo(graph.getCenter(node));
            if (alive != 0) {
                break;
            }
            // Every node at or beyond that mean minus maxNodeExtent is marked; with mean 120 and
            // extent 30, nodes at 90 or more join the ring.
            if (dist >= mean - maxNodeExtent) {
                fixedMask.setBoolean(node, true);
            }
            nc.next();
            if (alive != 0) {
                break;
            }
        }

        if (fixedNodes != null) {

            Iterator<Node3> iter =
                    fixedNodes.iterator();

            while (true) {
                if (!iter.hasNext()) {
                    break;
                }
                Node3 node = iter.next();
                fixedMask.setBoolean(node, true);
                if (alive != 0) {
                    break;
                }
            }

        }

        selection = new ElementList();

        LayoutStrategy seq = getSequencer();
        // A RadialSequencer is re-centred on the centroid before ordering, and runMainPhase later
        // reads that centre for the start angle.
        if (seq instanceof RadialSequencer) {
            ((RadialSequencer) seq).setCenter(
                    new Point2(centroid.getX(),
                    centroid.getY()));
        }

        // The sequencer's order becomes currentNodes, and the marked nodes, kept in that order,
        // become the new selection.
        currentNodes =
                new ElementList(seq.orderNodes(graph));

        nc = currentNodes.nodes();
        while (true) {
            if (!nc.ok()) {
                break;
            }
            Node3 node = nc.node();
            if (fixedMask.getBoolean(node)) {
                selection.addLast(node);
            }
            nc.next();
            if (alive != 0) {
                break;
            }
        }
    }

    /**
     * Gets center of all nodes.
     */
    private Point2 getCenter() {
        Rectangle2D bounds = EdgeRouter.nodesBounds(graph,
                graph.nodes());
        return new Point2(bounds.getCenterX(),
                bounds.getCenterY());
    }

    /**
     * Computes centroid from node positions.
     */
    private Point2 computeCentroid(
            NodeCursor nodes) {
        // Rewinds the cursor first, so a cursor that was already advanced is still read from the
        // start; an empty cursor divides 0.0 by 0 and gives NaN coordinates.
        int alive = stopFlag;
        double cx = 0.0;
        double cy = 0.0;
        nodes.toFirst();
        while (true) {
            if (!nodes.ok()) {
                break;
            }
            Node3 node = nodes.node();
            cx += graph.getCenterX(node);
            cy += graph.getCenterY(node);
            nodes.next();
            if (alive != 0) {
                break;
            }
        }
        cx /= nodes.size();
        cy /= nodes.size();
        return new Point2(cx, cy);
    }

}
