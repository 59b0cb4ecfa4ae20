/*
 * Lays out a graph with iterated forces: bodies sharing an edge pull together, every visible
 * non-lane body pushes the others away, and, given lane or group data, extra forces keep nodes
 * inside their lanes and children near their group. addForces registers all parts on a Boundary.
 * GraphModel reads the lane model, adds a node per lane boundary, moves lanes by force, re-ranks
 * them when bands no longer fit, then writes band geometry back and deletes the lane nodes.
 * LayoutState builds a Hierarchy, fits group bodies around their children and releases it at the
 * end. LaneAssigner.layoutBands, then its apply, must fill the lane arrays before the forces or
 * assignLanes read them.
 */
package app.layout.force;

import app.algo.GraphChecks;
import app.algo.GraphOps;
import app.algo.GraphUtil;
import app.algo.Paths;
import app.graph.DataLookup;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMarks;
import app.graph.Graph;
import app.graph.ListCell;
import app.graph.ListCursor;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeMarks;
import app.graph.NodeStack;
import app.graph.ObjectList;
import app.layout.DecodeContext;
import app.layout.NodeBounds;
import app.layout.grouping.Hierarchy;
import app.layout.table.AxisBand;
import app.layout.table.Band;
import app.layout.table.LaneGroup;
import app.layout.table.LaneModel;
import app.util.Comparators;
import app.util.EdgeHider;
import app.util.LookupAdapter;
import app.util.MapFactory;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Generates a layout where all nodes are treated as physical bodies which are
 * kept apart by repulsive forces and pulled together by connecting edges.
 * Groups and lanes in the graph are modeled with forces of their own.
 */
public class ForceLayout extends BaseForceLayout
{
    /**
     * When true, addForces also registers the hierarchy forces and group sizing held in state, and
     * turns the boundary's clamping off.
     */
    private final boolean lanes;
    /**
     * Lane machinery shared by the lane forces, the lane assigner and the lane placement; its
     * per-run state is filled by LaneAssigner and cleared again by assignLanes.
     */
    private final GraphModel graph;
    /**
     * Group machinery; its hierarchy exists only between the BoundsUpdater run and the finisher,
     * and its forces and placers do nothing outside that window.
     */
    private final LayoutState state;

    /**
     * Constructs the force algorithm.
     *
     * @param lanes
     *            <code>true</code> if the group forces and the group
     *            re-sizing are applied as well; <code>false</code> otherwise.
     */
    public ForceLayout(boolean lanes){
        this.lanes = lanes;
        this.state = new LayoutState();
        this.graph = new GraphModel();
    }


    /**
     * Adds the lane parts on top of the base forces. The lane assigner is registered both as
     * updater and as assigner, since the same object implements Messages2 and Layouter. Each lane
     * force gets its own LimitChanger over the range 0.0 to 200.0 in the default mode; the group
     * parts are added only when lanes is set.
     */
    public void addForces(final Boundary boundary){
        super.addForces(boundary);
        boundary.addUpdater(this.graph.getLaneUpdater());
        boundary.addAssigner(this.graph.getLaneAssigner());
        boundary.addLayouter(this.graph.getLanePlacement());
        boundary.addLimit(new LimitChanger(this.graph.getLaneAttraction(), LimitChanger.DEFAULT_MODE, 0.0, 200.0));
        boundary.addLimit(new LimitChanger(this.graph.getLaneSeparation(), LimitChanger.DEFAULT_MODE, 0.0, 200.0));
        boundary.addLimit(new LimitChanger(this.graph.getEdgeForce(), LimitChanger.DEFAULT_MODE, 0.0, 200.0));
        if (this.lanes){
            // Inside this branch lanes is true, so this call always passes false.
            boundary.setClamped(!this.lanes);
            boundary.addAssigner(this.state.getLanePlacer());
            boundary.addSpringPlacer(this.state.getSpringPlacer());
            boundary.addFinisher(this.state.createFinisher());
            boundary.addLimit(new LimitChanger(this.state.getSizeForce(), LimitChanger.DEFAULT_MODE, 0.0, 200.0));
            boundary.addLimit(new LimitChanger(this.state.getNodeForce(), LimitChanger.DEFAULT_MODE, 0.0, 200.0));
        }
    }


    /**
     * The force returned here pulls each body toward the bodies it shares an edge with, weakened
     * by edge weight, separating lanes and group boundaries; see RepulsionForce.applyForce.
     */
    Modifier2 createRepulsion(){
        return new RepulsionForce();
    }


    /**
     * The force returned here pushes each body away from every other visible non-lane body, with a
     * strength set by the layout temperature; see SpringForce.applyForce.
     */
    Modifier2 createSpring(){
        return new SpringForce();
    }


    /**
     * Sets the exponent used by the spring force.
     *
     * @param exponent
     *            The exponent to use for the spring strength function.
     */
    public void setSpringStrength(int exponent){
        ((SpringForce)spring.getForce()).setExponent(exponent);
    }


    /**
     * Sets the exponent of the repulsion force, e.g. 1 for a linear repulsion
     * force function, 2 for a quadratic.
     *
     * @param exponent
     *            The exponent to use for the repulsion function.
     */
    public void setRepulsionStrength(int exponent){
        ((RepulsionForce)repulsion.getForce()).setExponent(exponent);
    }


    /**
     * Asks for the exponent of the spring strength.
     *
     * @return The exponent of the spring strength function.
     */
    public int getSpringStrength(){
        // Casts the force held by spring to SpringForce; the cast throws ClassCastException if it
        // holds another kind of Modifier2.
        return ((SpringForce)spring.getForce()).getExponent();
    }


    /**
     * Asks for the exponent of the repulsion force.
     *
     * @return The exponent of the repulsion force function.
     */
    public int getRepulsionStrength(){
        // Same cast as for the spring exponent, here to RepulsionForce on the force held by
        // repulsion.
        return ((RepulsionForce)repulsion.getForce()).getExponent();
    }


    /**
     * Per-edge attraction: for each edge of a body it adds a displacement toward the opposite end
     * that grows as a power of len / w, where w starts as the edge weight and is raised by lanes
     * lying between the two bodies or scaled across group boundaries. A larger w therefore means a
     * weaker pull at the same distance. The lane layout is read through the enclosing
     * ForceLayout's GraphModel.
     */
    final class RepulsionForce implements Modifier2
    {
        /**
         * Added to the edge weight per lane lying between the two bodies' lane ranges; one
         * separating lane adds 100, weakening the pull.
         */
        private static final int SCALE = 100;
        private int exponent;
        /**
         * Exponent used for pairs with different parents and no lane between them; 1 gives a pull
         * growing linearly with distance.
         */
        private int parentExponent;
        /**
         * Exponent used when at least one lane separates the two bodies.
         */
        private int siblingExponent;
        /**
         * Factor on the edge weight for pairs with different parents; values above 1 weaken their
         * pull, values below 1 strengthen it.
         */
        private double parentScale;


        RepulsionForce(){
            this.exponent = 2;
            this.parentExponent = 1;
            this.siblingExponent = 1;
            this.parentScale = 1.0;
        }


        public int getExponent(){
            return this.exponent;
        }


        public void setExponent(final int exponent){
            this.exponent = exponent;
        }


        public int getParentExponent(){
            return this.parentExponent;
        }


        public void setParentExponent(final int parentExponent){
            this.parentExponent = parentExponent;
        }


        public int getSiblingExponent(){
            return this.siblingExponent;
        }


        public void setSiblingExponent(final int siblingExponent){
            this.siblingExponent = siblingExponent;
        }


        public double getParentScale(){
            return this.parentScale;
        }


        public void setParentScale(final double parentScale){
            this.parentScale = parentScale;
        }


        // Number of lanes lying between the lane ranges of the two bodies
        private double distanceBetween(final Body a, final Body b){
            // Without a lane model the lane arrays are null and every pair counts as lane-free.
            if (ForceLayout.this.graph.rowLanes == null){
                return 0.0;
            }
            int dx = 0;
            int dy = 0;
            // Entries exist only after LaneAssigner.apply has run; a body without one counts as
            // lane-free.
            final GraphModel.NodeLanes a0 = ForceLayout.this.graph.laneOf(a);
            final GraphModel.NodeLanes a1 = ForceLayout.this.graph.laneOf(b);
            if (a0 != null && a1 != null){
                final int aCol0 = a0.getRowLane().getIndex();
                final int aCol1 = a0.getColumnLane().getIndex();
                final int bCol0 = a1.getRowLane().getIndex();
                final int bCol1 = a1.getColumnLane().getIndex();
                // The x range of a body is the lane indices from getRowLane to getColumnLane, and
                // a gap counts the lanes from one range's end to the other's start. Example: a
                // spans lanes 0..1 and b spans lanes 1..2, so bCol0 = 1 >= aCol1 = 1 and dx = 1;
                // ranges that overlap without touching leave dx at 0.
                if (aCol0 >= bCol1){
                    dx = aCol0 - bCol1 + 1;
                }else if (bCol0 >= aCol1){
                    dx = bCol0 - aCol1 + 1;
                }
                // The y range runs from the getColumnBand lane to the getRowBand lane and is
                // compared the same way.
                final int aRow0 = a0.getColumnBand().getIndex();
                final int aRow1 = a0.getRowBand().getIndex();
                final int bRow0 = a1.getColumnBand().getIndex();
                final int bRow1 = a1.getRowBand().getIndex();
                if (aRow0 >= bRow1){
                    dy = aRow0 - bRow1 + 1;
                }else if (bRow0 >= aRow1){
                    dy = bRow0 - aRow1 + 1;
                }
                // A gap in only one direction is returned as is; gaps in both directions combine
                // as a Euclidean length, so dx = 3 and dy = 4 give 5.
                if (dy == 0){
                    return dx;
                }else if (dx == 0){
                    return dy;
                }else{
                    return Math.sqrt(dx * dx + dy * dy);
                }
            }
            return 0.0;
        }


        public Point2
                applyForce(final Body b, final LayoutContext c, final Displacement r){
            double scale;
            final Node2 bNode = b.getNode();
            final Point2 bPos = b.getPosition();
            // The displacement is cleared first so only this body's edges contribute to it.
            r.reset();
            int es = this.exponent;
            for (EdgeCursor ec = bNode.getEdges(); ec.valid(); ec.next()){
                final Edge e = ec.edge();
                final Node2 aNode = e.getOpposite(bNode);
                // A self-loop has no direction to pull along.
                if (aNode == bNode){
                    continue;
                }
                final LayoutView lc = c.getView();
                final Body a = lc.getBody(aNode);
                // An edge between a group and one of its descendants at any depth contributes
                // nothing, whichever end is the group.
                if (ForceLayout.isLaneOrigin(b, a)
                        || ForceLayout.isLaneOrigin(a, b)){
                    continue;
                }
                // The edge weight is the base divisor w for this pair.
                scale = lc.getEdgeInfo(e).getWeight();
                es = this.exponent;
                final double ddx = distanceBetween(b, a);
                // Lane-separated bodies get 100 added per lane and the sibling exponent; otherwise
                // bodies with different parents get the scaled weight and the parent exponent, and
                // same-parent bodies keep the weight and the main exponent. Example: weight 20 and
                // one lane between gives w = 120.
                if (ddx > 0.0){
                    scale += RepulsionForce.SCALE * ddx;
                    es = this.siblingExponent;
                }else if (b.getParent() != a.getParent()){
                    scale *= this.parentScale;
                    es = this.parentExponent;
                }
                // An exponent of 0 switches that kind of pair off entirely.
                if (es == 0){
                    continue;
                }
                final Point2 aPos = a.getPosition();
                final double dx = aPos.getX() - bPos.getX();
                final double dy = aPos.getY() - bPos.getY();
                final double dz = aPos.getZ() - bPos.getZ();
                final double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Coincident bodies have no direction; skipping them also keeps len out of the
                // default branch's denominator.
                if (len < 0.001){
                    continue;
                }
                // A zero divisor would divide by zero below, so it becomes 0.001, which makes the
                // pull very strong.
                if (scale == 0.0){
                    scale = 0.001;
                }
                // scale multiplies the raw offset, so the displacement has length len * scale.
                // Example with w = 50 and len = 100: exponent 1 gives scale 0.02 and length 2,
                // exponent 2 gives scale 0.04 and length 4. The default branch raises len / w to
                // the main exponent, not to es.
                switch (es){
                    case 1:
                        scale = 1.0 / scale;
                        break;
                    case 2:
                        scale = len / (scale * scale);
                        break;
                    default:
                        // This computes the value ((len/scale)**exponent) / len
                        scale = MathUtil.pow(len / scale, this.exponent) / len;
                        break;
                }
                // dx points from b toward a, so a positive scale moves b toward its neighbour; the
                // contributions of all edges add up in r.
                r.add(dx * scale, dy * scale, dz * scale);
            }
            return r;
        }
    }

    // -------------------------------------------------------------------------

    static final class SpringForce implements Modifier2
    {
        /**
         * Exponent of the push; the default 3 makes it fall off with the cube of the gap between
         * surfaces.
         */
        private int exponent = 3;


        SpringForce(){
        }


        public int getExponent(){
            return this.exponent;
        }


        public void setExponent(final int exponent){
            this.exponent = exponent;
        }


        public Point2
                applyForce(final Body b, final LayoutContext c, final Displacement r){
            // A lane body feels no push here, and below lane bodies exert none, so lanes are moved
            // only by the lane forces.
            if (ForceLayout.isLaneEdge(b)){
                return r;
            }
            final Node2 bNode = b.getNode();
            final Point2 bPos = b.getPosition();
            final LayoutView lc = c.getView();
            final double bRadius = b.getRadius();
            for (NodeCursor nc =
                    lc.getLayoutGraph().nodes(); nc.valid(); nc.next()){
                // Every node of the layout graph is visited, so one call is linear and one pass
                // over all bodies quadratic in the node count.
                final Node2 aNode = nc.node();
                if (aNode == bNode){
                    continue;
                }
                final Body a = lc.getBody(aNode);
                // Hidden bodies exert no push.
                if (a.isHidden()){
                    continue;
                }
                if (ForceLayout.isLaneEdge(a)){
                    continue;
                }
                if (ForceLayout.isLaneOrigin(b, a)
                        && ForceLayout.isLaneOrigin(a, b)){
                    continue;
                }
                final Point2 aPos = a.getPosition();
                // dx points from a toward b, so a positive scale pushes b away from a.
                final double dx = bPos.getX() - aPos.getX();
                final double dy = bPos.getY() - aPos.getY();
                final double dz = bPos.getZ() - aPos.getZ();
                final double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Coincident bodies have no direction and would divide by zero.
                if (len == 0.0){
                    continue;
                }
                // Determine the length of the edge subtracting
                // the lengths of the node body radii
                final double d = Math.max(len - (bRadius + a.getRadius()),
                        0.001);
                // Compute the scaling which represents the force strength
                // in respect to the edge length
                final double k = c.getTemperature();
                // k is the temperature and d the gap between the two surfaces, floored at 0.001.
                // Exponent 1 gives a push of k / d, 2 gives (k / d)^2, others (k / d)^exponent.
                // Example: k = 10, len = 50 and radii 10 and 10 give d = 30, so exponent 3 yields
                // (1/3)^3, about 0.037. Overlapping bodies get d = 0.001 and a very large push.
                double scale;
                switch (this.exponent){
                    case 1:
                        scale = k / (d * len);
                        break;
                    case 2:
                        scale = k * k / (d * d * len);
                        break;
                    default:
                        // This computes the expression ((k/d)**exponent) / len
                        scale = MathUtil.pow(k / d, this.exponent) / len;
                        break;
                }
                // Pushes from all other bodies add up in r.
                r.add(dx * scale, dy * scale, dz * scale);
            }
            return r;
        }
    }

    // -------------------------------------------------------------------------

    static final class LayoutState
    {
        private Layouter springPlacer;
        private Layouter lanePlacer;
        private Modifier2 nodeForce;
        private ConstraintForce sizeForce;
        /**
         * Hierarchy of the current run, or null when the graph has none or the finisher has
         * released it; ClusterForce and SizeUpdater do nothing while it is null.
         */
        private Hierarchy selection;
        /**
         * Descendants of the hierarchy root, walked by both sizing loops; set together with
         * selection.
         */
        private NodeStack group;


        /**
         * springPlacer holds the SizeUpdater and lanePlacer the BoundsUpdater; addForces registers
         * the BoundsUpdater as an assigner and the SizeUpdater as a spring placer, and puts
         * nodeForce and sizeForce under limit changers.
         */
        public LayoutState(){
            this.springPlacer = new SizeUpdater();
            this.lanePlacer = new BoundsUpdater();
            this.nodeForce = new ClusterForce();
            this.sizeForce = new ConstraintForce();
        }


        public Layouter getSpringPlacer(){
            return this.springPlacer;
        }


        public Layouter getLanePlacer(){
            return this.lanePlacer;
        }


        public Modifier2 getNodeForce(){
            return this.nodeForce;
        }


        public ConstraintForce getSizeForce(){
            return this.sizeForce;
        }


        /**
         * Each call returns a new Layouter; running it releases the hierarchy and sets it to null,
         * so the group parts stay inactive until BoundsUpdater builds a new one.
         */
        public Layouter createFinisher(){
            return new Layouter(){
                public void apply(final LayoutContext context,
                        final LayoutGraph pg){
                    if (LayoutState.this.selection != null){
                        LayoutState.this.selection.release();
                        LayoutState.this.selection = null;
                    }
                }
            };
        }

        /**
         * Pulls a child back toward its visible parent once it lies farther than half the parent's
         * diameter away; the pull grows with the overshoot d as (d / half-diameter)^exponent.
         * Unlike the additive forces it overwrites r.
         */
        static final class ConstraintForce implements Modifier2
        {
            private int exponent = 1;


            ConstraintForce(){
            }


            public int getExponent(){
                return this.exponent;
            }


            public void setExponent(final int exponent){
                this.exponent = exponent;
            }


            public Point2
                    applyForce(final Body b, final LayoutContext c, final Displacement r){
                final Body parent = b.getParent();
                // Top-level bodies and children of hidden parents are left free.
                if (parent == null || parent.isHidden()){
                    return r;
                }
                final Point2 bPos = b.getPosition();
                final Point2 parentPos = parent.getPosition();
                final double dx = parentPos.getX() - bPos.getX();
                final double dy = parentPos.getY() - bPos.getY();
                final double dz = parentPos.getZ() - bPos.getZ();
                final double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Only nodes lying outside half the parent's diameter are
                // pulled back towards the parent
                final double d =
                        len - parent.getDiameter() * 0.5;
                // Inside the half-diameter, or within 0.001 beyond it, there is no pull; past this
                // point len is positive, so the divisions below are defined.
                if (d < 0.001){
                    return r;
                }
                final double diam = parent.getDiameter() * 0.5;
                // A zero diameter would divide by zero, so 0.001 stands in for the half-diameter.
                double scale = diam == 0.0 ? 0.001 : diam;
                // Example: diameter 100 (half 50) and len 80 give d = 30; exponent 1 yields scale
                // 30 / (50 * 80) and a displacement of 0.6, exponent 2 one of 0.36.
                switch (this.exponent){
                    case 1:
                        scale = d / (scale * len);
                        break;
                    case 2:
                        scale = d * d / (scale * scale * len);
                        break;
                    default:
                        scale = MathUtil.pow(d / scale, this.exponent) / len;
                        break;
                }
                // When the parent's radius exceeds its diameter the pull is raised by the square
                // root of their ratio; radius 400 and diameter 100 double it.
                if (parent.getRadius() > parent.getDiameter()){
                    scale *= Math.sqrt(parent.getRadius()
                            / parent.getDiameter());
                }
                // set replaces whatever r held, so the result is only this force's contribution.
                r.set(dx * scale, dy * scale, dz * scale);
                return r;
            }
        }

        // ---------------------------------------------------------------------

        final class BoundsUpdater implements Layouter
        {
            BoundsUpdater(){
            }


            /**
             * Runs once per layout to build the hierarchy and first group sizes. Both fields are
             * reset first, so a graph without hierarchy data leaves them null. Each node is
             * flagged if it is a group and linked to its parent's body; then every visible group
             * gets a margin from its children's areas and a radius from the box around them.
             */
            public void apply(final LayoutContext ctx, final LayoutGraph lg){
                LayoutState.this.selection = null;
                LayoutState.this.group = null;
                final DecodeContext c = lg.getDecodeContext();
                // Without hierarchy data both fields stay null, which disables ClusterForce,
                // SizeUpdater and the finisher's release.
                if (!Hierarchy.supports(c)){
                    return;
                }
                LayoutState.this.selection = new Hierarchy(c);
                for (NodeCursor nc = c.nodes(); nc.valid(); nc.next()){
                    final Node2 family = nc.node();
                    final LayoutGraph.NodeInfo fi = lg.getNodeInfo(family);
                    if (LayoutState.this.selection.isGroup(family)){
                        fi.setGroup(true);
                    }
                    // Children of the root get no parent body.
                    if (LayoutState.this.selection.parentOf(family) != LayoutState.this.selection.rootNode()){
                        fi.setBody(lg.getBody(LayoutState.this.selection
                                .parentOf(family)));
                    }
                }
                LayoutState.this.group = LayoutState.this.selection.descendantsOf(LayoutState.this.selection.rootNode());
                // Base spacing: half the boundary width plus half the temperature, added into
                // every group's margin.
                final double sum = ctx.getBoundaryWidth() * 0.5 + ctx.getTemperature()
                        * 0.5;
                for (ListCell cell = LayoutState.this.group.headCell(); cell != null; cell =
                        cell.getRest()){
                    final Node2 family = (Node2)cell.getValue();
                    if (LayoutState.this.selection.isGroup(family)){
                        final Body familyBody = lg.getBody(family);
                        if (!familyBody.isHidden()){
                            double area = 0.0;
                            final NodeStack nodes =
                                    LayoutState.this.selection.childrenOf(family);
                            double minX = Double.MAX_VALUE;
                            double minY = Double.MAX_VALUE;
                            double minZ = Double.MAX_VALUE;
                            double maxX = -Double.MAX_VALUE;
                            double maxY = -Double.MAX_VALUE;
                            double maxZ = -Double.MAX_VALUE;
                            for (ListCell ncell =
                                    nodes.firstCell(); ncell != null; ncell =
                                    ncell.getNext()){
                                final Body b = lg.getBody((Node2)ncell.getValue());
                                final double radius = b.getRadius();
                                // Area estimate per child is 3 r^2.
                                area += radius * radius * 3.0;
                                final double nx = b.getX();
                                final double ny = b.getY();
                                final double nz = b.getZ();
                                final double add = b.getRadius();
                                minX = Math.min(minX, nx - add);
                                maxX = Math.max(maxX, nx + add);
                                minY = Math.min(minY, ny - add);
                                maxY = Math.max(maxY, ny + add);
                                minZ = Math.min(minZ, nz - add);
                                maxZ = Math.max(maxZ, nz + add);
                            }
                            // Example with three children of radius 10 and sum 0: area 900, space
                            // = sqrt(900 / 4) = 15, margin = sqrt(225 * 3) / 2, about 13.0, stored
                            // as about 11.7 after the 0.9 factor. A childless group gets space 0.9
                            // * sum and margin sum.
                            final double space =
                                    Math.sqrt(area / (nodes.size() + 1))
                                            + sum * 0.9;
                            final double margin =
                                    Math.sqrt(space * space * nodes.size())
                                            * 0.5 + sum;
                            final LayoutGraph.NodeInfo fi = lg.getNodeInfo(family);
                            fi.setMargin(margin * 0.9);
                            // Radius is half the largest extent of the children's box, at least
                            // 50. A childless group keeps the box at its start values, whose
                            // extent overflows to negative infinity, so it gets 50.
                            fi.setRadius(Math.max(50.0, Math.max(Math.max((maxX - minX)
                                    / 2.0, (maxY - minY) / 2.0), (maxZ - minZ) / 2.0)));
                        }
                    }
                }
            }
        }

        // ---------------------------------------------------------------------

        final class SizeUpdater implements Layouter
        {
            SizeUpdater(){
            }


            /**
             * Repeated group resizing: for each visible group in the hierarchy it measures the box
             * around its children's spheres and moves the group radius 60 percent of the way
             * toward half the box's largest extent, with a floor of 50. Does nothing until
             * BoundsUpdater has built the hierarchy.
             */
            public void apply(final LayoutContext ctx, final LayoutGraph lg){
                final Hierarchy view = LayoutState.this.selection;
                if (view == null){
                    return;
                }
                for (ListCell cell = LayoutState.this.group.headCell(); cell != null; cell =
                        cell.getRest()){
                    final Node2 object = (Node2)cell.getValue();
                    if (!view.isGroup(object)){
                        continue;
                    }
                    final Body body = lg.getBody(object);
                    if (body.isHidden()){
                        continue;
                    }
                    final NodeStack nodes = view.childrenOf(object);
                    double minX = Double.MAX_VALUE;
                    double minY = Double.MAX_VALUE;
                    double minZ = Double.MAX_VALUE;
                    double maxX = -Double.MAX_VALUE;
                    double maxY = -Double.MAX_VALUE;
                    double maxZ = -Double.MAX_VALUE;
                    for (ListCell ncell =
                            nodes.firstCell(); ncell != null; ncell =
                            ncell.getNext()){
                        final Body b = lg.getBody((Node2)ncell.getValue());
                        final double nx = b.getX();
                        final double ny = b.getY();
                        final double nz = b.getZ();
                        final double add = b.getRadius();
                        minX = Math.min(minX, nx - add);
                        maxX = Math.max(maxX, nx + add);
                        minY = Math.min(minY, ny - add);
                        maxY = Math.max(maxY, ny + add);
                        minZ = Math.min(minZ, nz - add);
                        maxZ = Math.max(maxZ, nz + add);
                    }
                    final LayoutGraph.NodeInfo test = lg.getNodeInfo(object);
                    final double rad =
                            Math.max(50.0, Math.max(Math.max((maxX - minX)
                                    / 2.0, (maxY - minY) / 2.0), (maxZ - minZ) / 2.0));
                    // Blending damps the change: old radius 100 and box radius 50 give 0.4 * 100 +
                    // 0.6 * 50 = 70.
                    test.setRadius(test.getRadius() * 0.4 + rad * 0.6);
                }
            }
        }

        // ---------------------------------------------------------------------

        final class ClusterForce implements Modifier2
        {
            private int exponent;


            ClusterForce(){
                this.exponent = 1;
            }


            public int getExponent(){
                return this.exponent;
            }


            public void setExponent(final int exponent){
                this.exponent = exponent;
            }


            /**
             * Pulls a group body toward each of its direct children; non-group bodies and runs
             * without hierarchy get nothing. The pull per child is (len / radius)^exponent, so a
             * larger group feels a weaker pull at the same distance.
             */
            public Point2
                    applyForce(final Body b, final LayoutContext c, final Displacement r){
                final Node2 bNode = b.getNode();
                if (LayoutState.this.selection == null || !LayoutState.this.selection.isGroup(bNode)){
                    return r;
                }
                final Point2 bPos = b.getPosition();
                final LayoutView lc = c.getView();
                final double bRadius = b.getRadius();
                for (ListCell cell =
                        LayoutState.this.selection.childrenOf(bNode).firstCell(); cell != null; cell =
                        cell.getNext()){
                    final Node2 aNode = (Node2)cell.getValue();
                    final Body a = lc.getBody(aNode);
                    final Point2 aPos = a.getPosition();
                    final double dx = aPos.getX() - bPos.getX();
                    final double dy = aPos.getY() - bPos.getY();
                    final double dz = aPos.getZ() - bPos.getZ();
                    final double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // A child at the group's centre has no direction.
                    if (len < 0.001){
                        continue;
                    }
                    // A zero radius would divide by zero, so 0.001 is used.
                    final double d =
                            bRadius == 0.0 ? 0.001 : bRadius;
                    double scale;
                    // Example: radius 50 and a child 100 away give a displacement of 2 with
                    // exponent 1 and 4 with exponent 2.
                    switch (this.exponent){
                        case 1:
                            scale = 1.0 / d;
                            break;
                        case 2:
                            scale = len / (d * d);
                            break;
                        default:
                            scale = MathUtil.pow(len / d, this.exponent) / len;
                            break;
                    }
                    // dx points from the group toward the child; the pulls of all children add up
                    // in r.
                    r.add(dx * scale, dy * scale, dz * scale);
                }
                return r;
            }
        }
    }

    // -------------------------------------------------------------------------

    static final class GraphModel
    {
        private final LanePlacement lanePlacement;
        private final LaneAssigner laneAssigner;
        private final LaneAttraction laneAttraction;
        private final LaneSeparation laneSeparation;
        private final EdgeForce edgeForce;
        /**
         * Largest radius among nodes in non-flexible lane groups; every band size adds twice this
         * value. LaneAssigner.apply resets it to 0 before the node entries raise it.
         */
        private double spacing;
        /**
         * Lane model read by layoutBands; null means no lanes, and every lane part then returns
         * early.
         */
        private LaneModel graphModel;
        /**
         * Lane bodies along x, one more than there are row bands: rowBands[i] lies between
         * rowLanes[i] and rowLanes[i + 1].
         */
        private ColumnLane[] rowLanes;
        /**
         * Lane bodies along y, one more than there are column bands, indexed the same way against
         * columnBands.
         */
        private RowLane[] columnLanes;
        private Band[] rowBands;
        private AxisBand[] columnBands;
        /**
         * Maps each lane body and each non-lane node's info to its NodeLanes entry.
         */
        private HashMap nodeLanes;


        public GraphModel(){
            this.lanePlacement = new LanePlacement();
            this.laneSeparation = new LaneSeparation();
            this.laneAttraction = new LaneAttraction();
            this.laneAssigner = new LaneAssigner();
            this.edgeForce = new EdgeForce();
        }


        public Layouter getLanePlacement(){
            return this.lanePlacement;
        }


        public Layouter getLaneAssigner(){
            return this.laneAssigner;
        }


        public Messages2 getLaneUpdater(){
            return this.laneAssigner;
        }


        public Modifier2 getLaneAttraction(){
            return this.laneAttraction;
        }


        public EdgeForce getEdgeForce(){
            return this.edgeForce;
        }


        public LaneSeparation getLaneSeparation(){
            return this.laneSeparation;
        }


        /**
         * Out-of-range indices give null, so the first and last lanes get a null neighbour band,
         * which the lane getters and band sizes treat as 0.
         */
        private Band rowBand(final int i){
            if (i >= 0 && i < this.rowBands.length){
                return this.rowBands[i];
            }
            return null;
        }


        private AxisBand columnBand(final int i){
            if (i >= 0 && i < this.columnBands.length){
                return this.columnBands[i];
            }
            return null;
        }


        /**
         * isRow true selects the column bands, which lie between the y lanes; false selects the
         * row bands between the x lanes.
         */
        private double bandSize(final int index, final boolean isRow){
            return isRow ? this.columnBandSize(index) : this.rowBandSize(index);
        }


        private double rowBandSize(final int index){
            final Band band = this.rowBand(index);
            if (band == null){
                return 0.0;
            }
            // Example: minSize 100, padBefore 10, size 60 and spacing 20 give max(100, 110) = 110.
            return Math.max(band.minSize(), band.padBefore() + band.size()
                    + 2.0 * this.spacing);
        }


        private double columnBandSize(final int index){
            final AxisBand band = this.columnBand(index);
            if (band == null){
                return 0.0;
            }
            return Math.max(band.minSize(), band.padBefore() + band.size()
                    + 2.0 * this.spacing);
        }


        /**
         * Returns null for bodies without an entry.
         */
        NodeLanes laneOf(final Body node){
            return (NodeLanes)this.nodeLanes.get(node);
        }


        /**
         * True only if every x lane lies inside its bounds and each lies, beyond its predecessor,
         * at least the larger of the band between's size plus padBefore and that band's minSize.
         * Example: lanes at 0 and 80 around a band of size 40, padBefore 10 and minSize 100 do not
         * fit. Needs at least one lane.
         */
        private boolean rowsFit(){
            ColumnLane last = this.rowLanes[0];
            if (!last.contains()){
                return false;
            }
            for (int i = 1; i < this.rowLanes.length; ++i){
                final ColumnLane row = this.rowLanes[i];
                final double bandMinSize =
                        row.getFirst() + last.getLast();
                final double margin = Math.max(bandMinSize, this.rowBands[i - 1].minSize());
                if (!row.contains() || row.getValue() < last.getValue()
                        + margin){
                    return false;
                }
                last = row;
            }
            return true;
        }


        /**
         * Same check for the y lanes against the column bands.
         */
        private boolean columnsFit(){
            RowLane last = this.columnLanes[0];
            if (!last.contains()){
                return false;
            }
            for (int i = 1; i < this.columnLanes.length; ++i){
                final RowLane column = this.columnLanes[i];
                final double margin =
                        column.getFirst() + last.getLast();
                final double bandMinSize =
                        Math.max(margin, this.columnBands[i - 1].minSize());
                if (!column.contains() || column.getValue() < last.getValue()
                        + bandMinSize){
                    return false;
                }
                last = column;
            }
            return true;
        }

        // ---------------------------------------------------------------------

        static final class RowLane extends Lane
        {
            /**
             * Neighbour bands of this y lane: row is the band before it (index - 1) and column the
             * band after it; either is null at the ends.
             */
            private final AxisBand row;
            private final AxisBand column;


            private RowLane(final LayoutGraph.NodeInfo node, final int index, final AxisBand lastRow,
                    final AxisBand row){
                super(node, index);
                this.row = lastRow;
                this.column = row;
            }


            /**
             * A y lane's position is its body's y coordinate.
             */
            public double getValue(){
                return this.info.getY();
            }


            public void setValue(final double value){
                this.info.setY(value);
            }


            /**
             * Size of the band before the lane, 0 at the first lane.
             */
            public double getFirst(){
                return this.row == null ? 0.0 : this.row.size();
            }


            /**
             * padBefore of the band after the lane, 0 at the last lane.
             */
            public double getLast(){
                return this.column == null ? 0.0 : this.column.padBefore();
            }


            /**
             * Members are nodes lying before this lane. A fixed member raises the lower bound to
             * its max y plus the size of the band before, so the lane may not cross it; free
             * members are only listed.
             */
            public void addMember(final Body member){
                if (ForceLayout.isFixed(member)){
                    this.lower = Math.max(this.lower,
                            member.getMaxY() + this.getFirst());
                }
                this.members.add(member);
            }


            /**
             * Others are nodes lying after this lane. A fixed one lowers the upper bound to its
             * min y minus the padBefore of the band after.
             */
            public void removeMember(final Body member){
                if (ForceLayout.isFixed(member)){
                    this.upper = Math
                            .min(this.upper, member.getMinY() - this.getLast());
                }
                this.others.add(member);
            }
        }

        // ---------------------------------------------------------------------

        static final class ColumnLane extends Lane
        {
            final Band row;
            final Band column;


            private ColumnLane(final LayoutGraph.NodeInfo node, final int index, final Band row,
                    final Band col){
                super(node, index);
                this.column = col;
                this.row = row;
            }


            /**
             * An x lane's position is its body's x coordinate; its members and others bound it
             * through max x and min x, as RowLane does with y.
             */
            public double getValue(){
                return this.info.getX();
            }


            public void setValue(final double value){
                this.info.setX(value);
            }


            public double getFirst(){
                return this.row == null ? 0.0 : this.row.size();
            }


            public double getLast(){
                return this.column == null ? 0.0 : this.column.padBefore();
            }


            public void addMember(final Body member){
                if (ForceLayout.isFixed(member)){
                    this.lower = Math.max(this.lower,
                            member.getMaxX() + this.getFirst());
                }
                this.members.add(member);
            }


            public void removeMember(final Body member){
                if (ForceLayout.isFixed(member)){
                    this.upper = Math
                            .min(this.upper, member.getMinX() - this.getLast());
                }
                this.others.add(member);
            }
        }

        // ---------------------------------------------------------------------

        abstract static class Lane
        {
            /**
             * One lane boundary: its body's info, the nodes before it (members) and after it
             * (others), and bounds derived from the fixed ones among them.
             */
            protected final LayoutGraph.NodeInfo info;
            protected final ObjectList members;
            protected final ObjectList others;
            protected int index;
            protected double lower;
            protected double upper;


            Lane(final LayoutGraph.NodeInfo node, final int index){
                this.info = node;
                this.index = index;
                // Bounds start fully open, so a lane without fixed neighbours is always contained.
                this.lower = -Double.MAX_VALUE;
                this.members = new ObjectList();
                this.upper = Double.MAX_VALUE;
                this.others = new ObjectList();
            }


            public int getIndex(){
                return this.index;
            }


            public boolean contains(){
                final double value = this.getValue();
                return value >= this.lower && value <= this.upper;
            }


            public LayoutGraph.NodeInfo getInfo(){
                return this.info;
            }


            /**
             * Returns the value limited to the bounds without moving the lane; bounds 0 and 100
             * with value 130 give 100.
             */
            public double clamp(){
                final double value = this.getValue();
                return (value < this.lower) ? this.lower
                        : (value > this.upper) ? this.upper : value;
            }


            public abstract double getValue();


            public abstract void setValue(double p0);


            public abstract double getFirst();


            public abstract double getLast();


            public ObjectList getMembers(){
                return this.members;
            }


            public ObjectList getOthers(){
                return this.others;
            }


            public abstract void addMember(Body p0);


            public abstract void removeMember(Body p0);
        }

        // ---------------------------------------------------------------------

        final class NodeLanes
        {
            /**
             * Values of kind; the constructors store the matching literals directly.
             */
            public static final byte ROW = 0;
            public static final byte COLUMN = 1;
            public static final byte BOTH = 2;
            private final Body node;
            private ColumnLane rowLane;
            private ColumnLane columnLane;
            private RowLane rowBand;
            private RowLane columnBand;
            private final byte kind;


            /**
             * Entry for an x lane body: both x slots point at the lane itself, the y slots stay
             * null.
             */
            NodeLanes(final Body node, final ColumnLane left, final ColumnLane right){
                this.rowLane = left;
                this.columnLane = right;
                this.node = node;
                this.columnBand = null;
                this.rowBand = null;
                this.kind = 0;
            }


            /**
             * Entry for a y lane body: both y slots point at the lane itself, the x slots stay
             * null.
             */
            NodeLanes(final Body node, final RowLane up, final RowLane down){
                this.columnBand = down;
                this.rowBand = up;
                this.node = node;
                this.columnLane = null;
                this.rowLane = null;
                this.kind = 1;
            }


            /**
             * Entry for an ordinary node: finds the band range its lane group covers and takes the
             * lane at the smallest band index and the lane after the largest, on each axis.
             */
            NodeLanes(final Body node, final LaneGroup group){
                this.node = node;
                this.kind = 2;
                if (group != null){
                    int minRow = Integer.MAX_VALUE;
                    int maxRow = Integer.MIN_VALUE;
                    int minColumn = Integer.MAX_VALUE;
                    int maxColumn = Integer.MIN_VALUE;
                    for (Iterator iterator = group.getCells().iterator(); iterator.hasNext();){
                        final LaneGroup.Cell cell = (LaneGroup.Cell)iterator.next();
                        final int row = cell.getBand().getIndex();
                        minRow = Math.min(minRow, row);
                        maxRow = Math.max(maxRow, row);
                        final int column = cell.getAxisBand().getIndex();
                        minColumn = Math.min(minColumn, column);
                        maxColumn = Math.max(maxColumn, column);
                    }
                    // Example: cells in row bands 2 and 3 give rowLane = rowLanes[2] and
                    // columnLane = rowLanes[4].
                    this.rowLane = GraphModel.this.rowLanes[minRow];
                    this.columnLane = GraphModel.this.rowLanes[maxRow + 1];
                    this.rowBand = GraphModel.this.columnLanes[minColumn];
                    this.columnBand = GraphModel.this.columnLanes[maxColumn + 1];
                    // A node in a non-flexible group widens every band through spacing, by twice
                    // the largest such radius.
                    if (!group.isFlexible()){
                        GraphModel.this.spacing = Math.max(GraphModel.this.spacing, node.getRadius());
                    }
                }else{
                    // A node without a lane group is bounded by the outermost lanes on both axes.
                    this.rowLane = GraphModel.this.rowLanes[0];
                    this.columnLane = GraphModel.this.rowLanes[GraphModel.this.rowLanes.length - 1];
                    this.rowBand = GraphModel.this.columnLanes[0];
                    this.columnBand = GraphModel.this.columnLanes[GraphModel.this.columnLanes.length - 1];
                }
                // The lanes before the node list it as an other and the lanes after it as a
                // member, which also narrows their bounds when the node is fixed.
                this.rowLane.removeMember(node);
                this.columnLane.addMember(node);
                this.rowBand.removeMember(node);
                this.columnBand.addMember(node);
            }


            public boolean isRow(){
                return this.kind == 0;
            }


            public boolean isColumn(){
                return this.kind == 1;
            }


            public Body getNode(){
                return this.node;
            }


            /**
             * getRowBand returns the y lane after the node, stored as columnBand, and
             * getColumnBand the y lane before it, stored as rowBand.
             */
            public RowLane getRowBand(){
                return this.columnBand;
            }


            public ColumnLane getRowLane(){
                return this.rowLane;
            }


            public ColumnLane getColumnLane(){
                return this.columnLane;
            }


            public RowLane getColumnBand(){
                return this.rowBand;
            }
        }

        // ---------------------------------------------------------------------

        final class EdgeForce implements Modifier2
        {
            /**
             * Added to every padding; at 0.0 the paddings equal the band measures.
             */
            private static final double DEFAULT_MODE = 0.0;
            private int exponent;


            EdgeForce(){
                this.exponent = 3;
            }


            public int getExponent(){
                return this.exponent;
            }


            public void setExponent(final int exponent){
                this.exponent = exponent;
            }


            /**
             * Push on one coordinate relative to a line: with mirror false the node belongs on the
             * greater side, with mirror true on the smaller. On the wrong side, or on the line, it
             * returns (length + radius + pad)^exponent toward the right side; otherwise a push
             * away from the line of (pad / gap)^exponent. Example with exponent 3, pad 10, radius
             * 10 and the node 30 on the right side: gap 20, push 0.125.
             */
            private double forceBetween(final double nodeCoord, final double lineCoord,
                    final double radius, final double pad, final boolean mirror){
                final double diff = nodeCoord - lineCoord;
                final boolean down =
                        mirror && diff >= 0.0 || !mirror && diff <= 0.0;
                final double length = Math.abs(diff);
                if (down){
                    final double tmp = MathUtil.pow(length + radius + pad, this.exponent);
                    return mirror ? -tmp : tmp;
                }
                // Reaching here means the node is strictly on its side, so length is positive in
                // the divisions below; the gap is the distance minus the radius, floored at 0.001
                // for overlaps.
                final double d = Math.max(length - radius, 0.001);
                double scale;
                switch (this.exponent){
                    case 1:
                        scale = pad / (d * length);
                        break;
                    case 2:
                        scale = pad * pad / (d * d * length);
                        break;
                    default:
                        scale =
                                MathUtil.pow(pad / d, this.exponent) / length;
                        break;
                }
                return diff * scale;
            }


            public Point2
                    applyForce(final Body n, final LayoutContext c, final Displacement r){
                // Without lanes, or for a group body, r is returned unchanged.
                if (GraphModel.this.graphModel == null || n.isGroup()){
                    return r;
                }
                final double x = n.getX();
                final double y = n.getY();
                // A y lane is kept after each of its members, padded by the size of the band
                // before, and before each of its others, padded by padBefore of the band after;
                // the pushes from all of them add up in the y component.
                if (n.isRowLane()){
                    final RowLane lane = GraphModel.this.laneOf(n).getColumnBand();
                    double ty = 0.0;
                    double space = lane.getFirst() + EdgeForce.DEFAULT_MODE;
                    for (ListCursor cursor =
                            lane.getMembers().cursor(); cursor.valid(); cursor.next()){
                        final Body member = (Body)cursor.current();
                        ty +=
                                this.forceBetween(y, member.getY(), member.getRadius(),
                                        space, false);
                    }
                    space = lane.getLast() + EdgeForce.DEFAULT_MODE;
                    for (ListCursor cursor =
                            lane.getOthers().cursor(); cursor.valid(); cursor.next()){
                        final Body member = (Body)cursor.current();
                        ty +=
                                this.forceBetween(y, member.getY(), member.getRadius(),
                                        space, true);
                    }
                    r.set(0.0, ty, 0.0);
                    return r;
                }
                // An x lane is handled the same way along x.
                if (n.isColumnLane()){
                    final ColumnLane lane = GraphModel.this.laneOf(n).getRowLane();
                    double tx = 0.0;
                    double space = lane.getFirst() + EdgeForce.DEFAULT_MODE;
                    for (ListCursor cursor =
                            lane.getMembers().cursor(); cursor.valid(); cursor.next()){
                        final Body member = (Body)cursor.current();
                        tx +=
                                this.forceBetween(x, member.getX(), member.getRadius(),
                                        space, false);
                    }
                    space = lane.getLast() + EdgeForce.DEFAULT_MODE;
                    for (ListCursor cursor =
                            lane.getOthers().cursor(); cursor.valid(); cursor.next()){
                        final Body member = (Body)cursor.current();
                        tx +=
                                this.forceBetween(x, member.getX(), member.getRadius(),
                                        space, true);
                    }
                    r.set(tx, 0.0, 0.0);
                    return r;
                }
                // An ordinary node is kept between its four lanes, each padded by the band next to
                // it; the two pushes per axis add up. set discards any earlier contents of r.
                double t = 0.0;
                final ColumnLane left = GraphModel.this.laneOf(n).getRowLane();
                t += this.forceBetween(x, left.getValue(), n.getRadius(),
                        left.getLast() + EdgeForce.DEFAULT_MODE, false);
                final ColumnLane right = GraphModel.this.laneOf(n).getColumnLane();
                t += this.forceBetween(x, right.getValue(), n.getRadius(),
                        right.getFirst() + EdgeForce.DEFAULT_MODE, true);
                final RowLane down = GraphModel.this.laneOf(n).getColumnBand();
                double ty2 = this.forceBetween(y, down.getValue(), n.getRadius(),
                        down.getLast() + EdgeForce.DEFAULT_MODE, false);
                final RowLane up = GraphModel.this.laneOf(n).getRowBand();
                ty2 +=
                        this.forceBetween(y, up.getValue(), n.getRadius(),
                                up.getFirst() + EdgeForce.DEFAULT_MODE, true);
                r.set(t, ty2, 0.0);
                return r;
            }
        }

        // ---------------------------------------------------------------------

        final class LaneSeparation implements Modifier2
        {
            private static final double DEFAULT_SPACING = 30.0;
            private int exponent;


            LaneSeparation(){
                this.exponent = 3;
            }


            public int getExponent(){
                return this.exponent;
            }


            public void setExponent(final int exponent){
                this.exponent = exponent;
            }


            /**
             * Like forceBetween without padding: on the wrong side or on top of the other lane a
             * push of (length + radius)^exponent, otherwise away by (radius / length)^exponent.
             * length is positive in that branch, since a zero difference counts as the wrong side.
             */
            private double separationForce(final double aktPos, final double otherPos,
                    final double radius, final boolean mirror){
                final double diff = aktPos - otherPos;
                final boolean down =
                        mirror && diff >= 0.0 || !mirror && diff <= 0.0;
                final double length = Math.abs(diff);
                if (down){
                    final double tmp = MathUtil.pow(length + radius, this.exponent);
                    return mirror ? -tmp : tmp;
                }
                final double a = length;
                double scale;
                switch (this.exponent){
                    case 1:
                        scale = radius / (a * a);
                        break;
                    case 2:
                        scale = radius * radius / (a * a * a);
                        break;
                    default:
                        scale =
                                MathUtil.pow(radius / a, this.exponent) / a;
                        break;
                }
                return diff * scale;
            }


            /**
             * Pushes an x lane away from its neighbours, with the band between as target distance,
             * at least 30. Example: band size 100 and a neighbour 50 away give (100 / 50)^3 = 8
             * with the default exponent 3. The first and last lanes have one neighbour each.
             */
            private double rowSeparation(final Body n){
                final double x = n.getX();
                double ty = 0.0;
                int index = GraphModel.this.laneOf(n).getRowLane().getIndex();
                if (index > 0){
                    final double wleft =
                            Math.max(LaneSeparation.DEFAULT_SPACING, GraphModel.this.rowBandSize(index - 1));
                    ty += this.separationForce(x, GraphModel.this.rowLanes[index - 1].getValue(),
                            wleft, false);
                }
                if (index + 1 < GraphModel.this.rowLanes.length){
                    final double wright = Math.max(LaneSeparation.DEFAULT_SPACING, GraphModel.this.rowBandSize(index));
                    ty +=
                            this.separationForce(x, GraphModel.this.rowLanes[index + 1].getValue(),
                                    wright, true);
                }
                return ty;
            }


            private double columnSeparation(final Body n){
                final double y = n.getY();
                double ty = 0.0;
                int index = GraphModel.this.laneOf(n).getColumnBand().getIndex();
                if (index > 0){
                    final double wleft =
                            Math.max(LaneSeparation.DEFAULT_SPACING, GraphModel.this.columnBandSize(index - 1));
                    ty +=
                            this.separationForce(y,
                                    GraphModel.this.columnLanes[index - 1].getValue(), wleft, false);
                }
                if (index + 1 < GraphModel.this.columnLanes.length){
                    final double wright = Math.max(LaneSeparation.DEFAULT_SPACING, GraphModel.this.columnBandSize(index));
                    ty +=
                            this.separationForce(y,
                                    GraphModel.this.columnLanes[index + 1].getValue(), wright, true);
                }
                return ty;
            }


            public Point2
                    applyForce(final Body n, final LayoutContext c, final Displacement r){
                // Only lane bodies are affected; any other body gets r back unchanged.
                if (n.isColumnLane()){
                    final double t = this.rowSeparation(n);
                    r.set(t, 0.0, 0.0);
                    return r;
                }
                if (n.isRowLane()){
                    final double t = this.columnSeparation(n);
                    r.set(0.0, t, 0.0);
                }
                return r;
            }
        }

        // ---------------------------------------------------------------------

        final class LaneAttraction implements Modifier2
        {
            /**
             * Floor on the distance scale of the pull, so a band smaller than 300 still uses 300.
             */
            private static final double DEFAULT_LIMIT = 300.0;
            private int exponent;


            LaneAttraction(){
                this.exponent = 2;
            }


            public int getExponent(){
                return this.exponent;
            }


            public void setExponent(final int exponent){
                this.exponent = exponent;
            }


            /**
             * Pull toward another lane of (length / radius)^exponent, radius being the band size
             * floored at 300. Example: a neighbour 150 away across a band of 100 gives (150 /
             * 300)^2 = 0.25. It grows with distance, while LaneSeparation grows as lanes close in.
             */
            private double attractionForce(final double center, final double position,
                    final double size){
                final double diff = position - center;
                final double length = Math.abs(diff);
                if (length < 0.001){
                    return 0.0;
                }
                final double radius = Math.max(LaneAttraction.DEFAULT_LIMIT, size);
                double scale;
                switch (this.exponent){
                    case 1:
                        scale = 1.0 / radius;
                        break;
                    case 2:
                        scale = length / (radius * radius);
                        break;
                    default:
                        scale = MathUtil.pow(length / radius, this.exponent) / length;
                        break;
                }
                return scale * diff;
            }


            /**
             * Pulls an x lane toward both neighbours, each scaled by the band between them.
             */
            private double rowAttraction(final Body n){
                final double x = n.getX();
                double ty = 0.0;
                int index = GraphModel.this.laneOf(n).getRowLane().getIndex();
                if (index > 0){
                    ty +=
                            this.attractionForce(x, GraphModel.this.rowLanes[index - 1].getValue(),
                                    GraphModel.this.rowBandSize(index - 1));
                }
                if (index + 1 < GraphModel.this.rowLanes.length){
                    ty +=
                            this.attractionForce(x, GraphModel.this.rowLanes[index + 1].getValue(),
                                    GraphModel.this.rowBandSize(index));
                }
                return ty;
            }


            private double columnAttraction(final Body n){
                final double y = n.getY();
                double ty = 0.0;
                int index = GraphModel.this.laneOf(n).getColumnBand().getIndex();
                if (index > 0){
                    ty +=
                            this.attractionForce(y,
                                    GraphModel.this.columnLanes[index - 1].getValue(),
                                    GraphModel.this.columnBandSize(index - 1));
                }
                if (index + 1 < GraphModel.this.columnLanes.length){
                    ty +=
                            this.attractionForce(y,
                                    GraphModel.this.columnLanes[index + 1].getValue(),
                                    GraphModel.this.columnBandSize(index));
                }
                return ty;
            }


            public Point2
                    applyForce(final Body n, final LayoutContext c, final Displacement r){
                if (n.isColumnLane()){
                    final double t = this.rowAttraction(n);
                    r.set(t, 0.0, 0.0);
                    return r;
                }
                if (n.isRowLane()){
                    final double t = this.columnAttraction(n);
                    r.set(0.0, t, 0.0);
                }
                return r;
            }
        }

        // ---------------------------------------------------------------------

        final class LaneAssigner implements Layouter, Messages2
        {
            /**
             * Lane nodes added to the decode graph by layoutBands, one more than the bands on each
             * axis; apply wraps them and assignLanes removes them.
             */
            private Node2[] rowLanes;
            private Node2[] columnLanes;
            /**
             * Becomes true once apply sees a fixed node, and is passed on to PostProcessor.
             */
            private boolean assigned;
            /**
             * Per-node flag of whether the node was fixed, filled by apply.
             */
            private NodeMarks lanes;


            LaneAssigner(){
            }


            /**
             * Final step: turns lane positions back into band positions and sizes, removes the
             * lane nodes, stretches the outer bands around the layout and clears all per-run
             * state. Needs layoutBands and apply to have run.
             */
            public void assignLanes(final DecodeContext tx){
                if (GraphModel.this.graphModel == null){
                    return;
                }
                Band band;
                AxisBand lastBand;
                int index0;
                int index;
                for (index0 =
                        0; index0 < GraphModel.this.rowBands.length; ++index0){
                    // Each band starts at its first lane's clamped value and spans to the next
                    // one. A band narrower than its minimum moves the next lane to minSize beyond,
                    // if that stays under the lane's upper bound; the next iteration then reads
                    // the moved lane. Example: lanes at 0 and 80 with minSize 100 move the second
                    // lane to 100.
                    band =
                            GraphModel.this.rowBands[index0];
                    band.setPos(GraphModel.this.rowLanes[index0].clamp());
                    final double d1 = GraphModel.this.rowLanes[index0 + 1].clamp()
                            - GraphModel.this.rowLanes[index0].clamp();
                    band.setSize(Math.max(0.0, d1));
                    final double minimum = band.minSize();
                    if (d1 < minimum){
                        final double lastBandSize = GraphModel.this.rowLanes[index0].clamp()
                                + band.minSize();
                        if (lastBandSize < GraphModel.this.rowLanes[index0 + 1].upper){
                            GraphModel.this.rowLanes[index0 + 1].setValue(lastBandSize);
                            band.setSize(Math.max(0.0, band.minSize()));
                        }
                    }
                }
                for (index =
                        0; index < GraphModel.this.columnBands.length; ++index){
                    lastBand =
                            GraphModel.this.columnBands[index];
                    lastBand.setPos(GraphModel.this.columnLanes[index].clamp());
                    final double d1 = GraphModel.this.columnLanes[index + 1].clamp()
                            - GraphModel.this.columnLanes[index].clamp();
                    lastBand.setSize(Math.max(0.0, d1));
                    final double minimum = lastBand.minSize();
                    if (d1 < minimum){
                        final double lastBandSize = GraphModel.this.columnLanes[index].clamp()
                                + lastBand.minSize();
                        if (lastBandSize < GraphModel.this.columnLanes[index + 1].upper){
                            GraphModel.this.columnLanes[index + 1].setValue(lastBandSize);
                            lastBand.setSize(Math.max(0.0, lastBand.minSize()));
                        }
                    }
                }
                // The lane nodes go first so the bounds below cover only real content.
                for (index0 =
                        0; index0 < this.rowLanes.length; ++index0){
                    tx.removeNode(this.rowLanes[index0]);
                }
                for (index0 = 0; index0 < this.columnLanes.length; ++index0){
                    tx.removeNode(this.columnLanes[index0]);
                }
                final Rectangle2D b = NodeBounds.bounds(tx, tx.nodes(),
                        tx.edges(), true);
                // The first band keeps its far end and extends to the leftmost content minus
                // padBefore, at least minSize wide. Example: pos 100 and extent 200 give right
                // 300; content from 50 with pad 20 and minSize 100 gives pos min(30, 200) = 30 and
                // size 270.
                band = GraphModel.this.rowBands[0];
                final double right = band.getPos() + band.extent();
                final double pos = Math.min(b.getMinX() - band.padBefore(),
                        right - band.minSize());
                band.setPos(pos);
                band.setSize(Math.max(0.0, right - pos));
                // The last band's size becomes maxX + size - pos, at least minSize; pos 500, size
                // 100 and maxX 650 give 250.
                band = GraphModel.this.rowBands[GraphModel.this.rowBands.length - 1];
                band.setSize(Math.max(band.minSize(),
                        b.getMaxX() + band.size() - band.getPos()));
                // The first and last y bands are stretched the same way with the y bounds.
                lastBand = GraphModel.this.columnBands[0];
                final double bottom = lastBand.getPos() + lastBand.extent();
                final double top = Math.min(b.getMinY() - lastBand.padBefore(),
                        bottom - lastBand.minSize());
                lastBand.setPos(top);
                lastBand.setSize(Math.max(0.0, bottom - top));
                lastBand = GraphModel.this.columnBands[GraphModel.this.columnBands.length - 1];
                lastBand.setSize(Math.max(lastBand.minSize(),
                        b.getMaxY() + lastBand.size() - lastBand.getPos()));
                PostProcessor.process(tx, this.assigned, null, null);
                // Clearing the arrays and the model makes every lane part return early until
                // layoutBands runs again.
                this.rowLanes = null;
                this.columnLanes = null;
                GraphModel.this.rowBands = null;
                GraphModel.this.columnBands = null;
                GraphModel.this.rowLanes = null;
                GraphModel.this.columnLanes = null;
                GraphModel.this.graphModel = null;
                this.lanes = null;
            }


            /**
             * First step: reads the lane model; without one nothing else happens. Bands are stored
             * at their own index, so a band index outside 0 to size - 1 throws
             * ArrayIndexOutOfBoundsException.
             */
            public void layoutBands(final DecodeContext tx){
                GraphModel.this.graphModel = LaneModel.read(tx);
                if (GraphModel.this.graphModel == null){
                    return;
                }
                final int numRows = GraphModel.this.graphModel.rowBandList().size();
                GraphModel.this.rowBands = new Band[numRows];
                for (ListCursor rCursor =
                        GraphModel.this.graphModel.rowBandList().cursor(); rCursor.valid(); rCursor.next()){
                    final Band aktBand = (Band)rCursor.current();
                    final int idx = aktBand.getIndex();
                    GraphModel.this.rowBands[idx] = aktBand;
                }
                final int numCol = GraphModel.this.graphModel.columnBandList().size();
                GraphModel.this.columnBands = new AxisBand[numCol];
                for (ListCursor cCursor =
                        GraphModel.this.graphModel.columnBandList().cursor(); cCursor.valid(); cCursor.next()){
                    final AxisBand aktBand = (AxisBand)cCursor.current();
                    final int idx = aktBand.getIndex();
                    GraphModel.this.columnBands[idx] = aktBand;
                }
                // One new node per lane boundary: n bands need n + 1 lanes.
                this.rowLanes = new Node2[numRows + 1];
                for (int i = 0; i < this.rowLanes.length; ++i){
                    this.rowLanes[i] = tx.newNode();
                }
                this.columnLanes = new Node2[numCol + 1];
                for (int j = 0; j < this.columnLanes.length; ++j){
                    this.columnLanes[j] = tx.newNode();
                }
            }


            /**
             * Second step, per layout: wraps each lane node's info in a ColumnLane or RowLane with
             * its neighbouring bands and marks it, then builds a NodeLanes entry for every other
             * node from its lane group, which also sets lane bounds and spacing.
             */
            public void apply(final LayoutContext layout, final LayoutGraph lg){
                if (GraphModel.this.graphModel == null){
                    return;
                }
                GraphModel.this.nodeLanes = new HashMap();
                GraphModel.this.rowLanes = new ColumnLane[this.rowLanes.length];
                for (int i = 0; i < this.rowLanes.length; ++i){
                    final LayoutGraph.NodeInfo ni = lg.getNodeInfo(this.rowLanes[i]);
                    ni.markColumn();
                    final ColumnLane column =
                            new ColumnLane(ni, i, GraphModel.this.rowBand(i - 1),
                                    GraphModel.this.rowBand(i));
                    GraphModel.this.rowLanes[i] = column;
                    // Lane bodies get entries pointing at themselves so laneOf works for them in
                    // the lane forces.
                    GraphModel.this.nodeLanes.put(ni, new NodeLanes(ni, column, column));
                }
                GraphModel.this.columnLanes = new RowLane[this.columnLanes.length];
                for (int j = 0; j < this.columnLanes.length; ++j){
                    final LayoutGraph.NodeInfo ni = lg.getNodeInfo(this.columnLanes[j]);
                    ni.markRow();
                    final RowLane row = new RowLane(ni, j,
                            GraphModel.this.columnBand(j - 1), GraphModel.this.columnBand(j));
                    GraphModel.this.columnLanes[j] = row;
                    GraphModel.this.nodeLanes.put(ni, new NodeLanes(ni, row, row));
                }
                // Reset before the node entries, which only raise it.
                GraphModel.this.spacing = 0.0;
                final DecodeContext c = lg.getDecodeContext();
                final DataLookup laneGroups =
                        c.getNodeMap(LaneModel.LANE_GROUP_KEY);
                this.lanes = MapFactory.createNodeMap();
                for (NodeCursor nc = c.nodes(); nc.valid(); nc.next()){
                    final Node2 node = nc.node();
                    final LayoutGraph.NodeInfo pgNode = lg.getNodeInfo(node);
                    final boolean link =
                            ForceLayout.isFixed(pgNode);
                    this.lanes.setBool(node, link);
                    this.assigned = this.assigned || link;
                    // Lane nodes already have entries from the loops above.
                    if (ForceLayout.isLaneEdge(pgNode)){
                        continue;
                    }
                    final LaneGroup lane =
                            (LaneGroup)laneGroups.get(node);
                    GraphModel.this.nodeLanes.put(pgNode, new NodeLanes(pgNode, lane));
                }
            }
        }

        // ---------------------------------------------------------------------

        final class LanePlacement implements Layouter
        {
            LanePlacement(){
            }


            // Hides the edges by which a lane node closes a cycle; if the
            // graph is still cyclic once they are shown again, they are removed
            private void breakCycles(final Graph g, final DataLookup isLane){
                // Repeatedly finds a cycle and hides its first edge from a marked node to an
                // unmarked one, together with all edges into that marked node from unmarked nodes,
                // until no cycle remains.
                if (GraphChecks.isAcyclic(g)){
                    return;
                }
                final NodeMarks hiddenEdges = MapFactory.createNodeMap();
                final NodeStack sources = new NodeStack();
                final EdgeHider hider = new EdgeHider(g);
                while (true){
                    final EdgeList cycle = Paths.findCycle(g, true);
                    if (cycle.isEmpty()){
                        break;
                    }
                    for (EdgeCursor ec = cycle.edges(); ec.valid(); ec.next()){
                        final Edge edge = ec.edge();
                        final Node2 source = edge.source();
                        if (isLane.getBool(source) && !isLane.getBool(edge.target())){
                            sources.add(source);
                            final EdgeList hidden = new EdgeList();
                            hiddenEdges.set(source, hidden);
                            hidden.add(edge);
                            hider.hide(edge);
                            for (EdgeCursor ic = source.getInEdges(); ic.valid(); ic.next()){
                                final Edge inEdge = ic.edge();
                                if (!isLane.getBool(inEdge.source())){
                                    hidden.add(inEdge);
                                    hider.hide(inEdge);
                                }
                            }
                            break;
                        }
                    }
                }
                // Each hidden set is shown again; if that makes the graph cyclic the set is
                // deleted from the graph, otherwise it stays.
                for (NodeCursor nc = sources.nodes(); nc.valid(); nc.next()){
                    final EdgeList hidden = (EdgeList)hiddenEdges.get(nc.node());
                    hider.unhide(hidden);
                    if (!GraphChecks.isAcyclic(g)){
                        for (EdgeCursor ec = hidden.edges(); ec.valid(); ec.next()){
                            g.removeEdge(ec.edge());
                        }
                    }
                }
            }


            // Places the lanes one after the other, starting at the given coordinate
            private void placeLanes(final DecodeContext graph, final boolean vertical, final double start){
                // Example: start 0 with band sizes 110 and 120 puts three lanes at 0, 110 and 230.
                // Each lane node's location in the decode graph is set too, with the other
                // coordinate 0.
                double pos = start;
                final Lane[] lanes = vertical ? GraphModel.this.columnLanes : (Lane[])GraphModel.this.rowLanes;
                for (int i = 0; i < lanes.length; ++i){
                    final Lane lane = lanes[i];
                    lane.setValue(pos);
                    if (vertical){
                        graph.setLocation(lane.getInfo().getNode(), 0.0, pos);
                    }else{
                        graph.setLocation(lane.getInfo().getNode(), pos, 0.0);
                    }
                    pos += GraphModel.this.bandSize(i, vertical);
                }
            }


            // Ranks the lanes together with the fixed nodes so that the lanes
            // keep their distances to the fixed nodes they bound
            private void alignLanes(final DecodeContext graph, final ObjectList fixed, final boolean vertical){
                // With no fixed nodes the lanes are laid out from 0 at their band sizes.
                if (fixed.isEmpty()){
                    placeLanes(graph, vertical, 0.0);
                    return;
                }
                // Builds a ranking graph: fixed nodes chained by their current distances, lanes
                // chained by band sizes, and edges from each fixed node to the lane after it and
                // from the lane before it, each as long as the padding plus the node's radius.
                final Graph g = new Graph();
                final EdgeMarks lengths = MapFactory.createEdgeMap();
                final NodeMarks entries = MapFactory.createNodeMap();
                final HashMap nodes = new HashMap<>();
                // Sorting by the coordinate of this axis makes the fixed chain run forward.
                fixed.sort(new Comparator(){
                    public int compare(final Object o1, final Object o2){
                        final Body b1 = (Body)o1;
                        final Body b2 = (Body)o2;
                        return vertical ? Comparators.compare(b1.getY(), b2.getY())
                                : Comparators.compare(b1.getX(), b2.getX());
                    }
                });
                Body lastBody = null;
                Node2 lastNode = null;
                for (ListCursor cursor = fixed.cursor(); cursor.valid(); cursor.next()){
                    final LayoutGraph.NodeInfo info = (LayoutGraph.NodeInfo)cursor.current();
                    final Node2 node = g.newNode();
                    entries.set(node, new LaneEntry(info, LaneEntry.ROW_ENTRY));
                    nodes.put(info, node);
                    if (lastNode != null){
                        // Lengths are rounded up to whole units since they are stored as ints.
                        lengths.setInt(g.createEdge(lastNode, node),
                                vertical ? (int)Math.ceil(info.getY() - lastBody.getY())
                                        : (int)Math.ceil(info.getX() - lastBody.getX()));
                    }
                    lastBody = info;
                    lastNode = node;
                }
                int total = 0;
                Node2 previous = null;
                final Lane[] lanes = vertical ? GraphModel.this.columnLanes : (Lane[])GraphModel.this.rowLanes;
                for (int i = 0; i < lanes.length; ++i){
                    final Lane lane = lanes[i];
                    final Node2 node = g.newNode();
                    entries.set(node, new LaneEntry(lane.getInfo(), LaneEntry.COLUMN_ENTRY));
                    nodes.put(lane.getInfo(), node);
                    if (i > 0){
                        final Edge edge = g.createEdge(previous, node);
                        final int length = (int)Math.ceil(GraphModel.this.bandSize(i - 1, vertical));
                        lengths.setInt(edge, length);
                        total += length;
                    }
                    for (ListCursor cursor = lane.getMembers().cursor(); cursor.valid(); cursor.next()){
                        final Body member = (Body)cursor.current();
                        if (ForceLayout.isFixed(member)){
                            lengths.setInt(g.createEdge((Node2)nodes.get(member), node),
                                    (int)Math.ceil(lane.getFirst() + member.getRadius()));
                        }
                    }
                    for (ListCursor cursor = lane.getOthers().cursor(); cursor.valid(); cursor.next()){
                        final Body member = (Body)cursor.current();
                        if (ForceLayout.isFixed(member)){
                            lengths.setInt(g.createEdge(node, (Node2)nodes.get(member)),
                                    (int)Math.ceil(lane.getLast() + member.getRadius()));
                        }
                    }
                    previous = node;
                }
                // The predicate marks fixed-node entries, so breakCycles cuts edges leading from
                // fixed nodes to lanes.
                breakCycles(g, new LookupAdapter(){
                    public boolean getBool(final Object o){
                        return ((LaneEntry)entries.get(o)).isRowEntry();
                    }
                });
                // If the ranking graph is not connected, ranking is skipped and the lanes are
                // placed from the min coordinate of the first sorted fixed node.
                if (!GraphUtil.isConnected(g)){
                    final Body first = (Body)fixed.first();
                    placeLanes(graph, vertical, vertical ? first.getMinY() : first.getMinX());
                    return;
                }
                final EdgeMarks weights = MapFactory.createEdgeMap();
                // Fixed-to-fixed edges weigh twice the sum of all band lengths, far above the
                // rest. Every other edge gets a helper node: source to helper with the length and
                // weight 0, target to helper with length 0 and weight 1, while the split edge
                // keeps length 0 and weight 0.
                final int heavy = 2 * total;
                final Edge[] edges = g.getEdgeArray();
                for (int i = 0; i < edges.length; ++i){
                    final Edge edge = edges[i];
                    final LaneEntry source = (LaneEntry)entries.get(edge.source());
                    final LaneEntry target = (LaneEntry)entries.get(edge.target());
                    if (source.isRowEntry() && target.isRowEntry()){
                        weights.setInt(edge, heavy);
                    }else{
                        splitEdge(g, edge, lengths, weights);
                        lengths.setInt(edge, 0);
                        weights.setInt(edge, 0);
                    }
                }
                final NodeMarks ranks = MapFactory.createNodeMap();
                GraphOps.rank(g, ranks, weights, lengths);
                // Ranks are relative, so they are shifted to put the last fixed node at its
                // current coordinate. Example: that node at x = 400 with rank 250 gives offset
                // 150, and a lane of rank 0 lands at 150.
                final LaneEntry anchor = (LaneEntry)entries.get(lastNode);
                final double offset = (vertical ? anchor.getNode().getY() : anchor.getNode().getX())
                        - ranks.getInt(lastNode);
                for (NodeCursor nc = g.nodes(); nc.valid(); nc.next()){
                    final Node2 node = nc.node();
                    final LaneEntry entry = (LaneEntry)entries.get(nc.node());
                    // Helper nodes have no entry and fixed nodes keep their place, so only lanes
                    // move.
                    if (entry != null && !entry.isRowEntry()){
                        final int rank = ranks.getInt(node);
                        if (vertical){
                            entry.getNode().setY(rank + offset);
                        }else{
                            entry.getNode().setX(rank + offset);
                        }
                    }
                }
            }


            private void splitEdge(final Graph g, final Edge edge, final EdgeMarks lengths,
                    final EdgeMarks weights){
                final Node2 node = g.newNode();
                final Edge first = g.createEdge(edge.source(), node);
                lengths.setInt(first, lengths.getInt(edge));
                weights.setInt(first, 0);
                final Edge second = g.createEdge(edge.target(), node);
                lengths.setInt(second, 0);
                weights.setInt(second, 1);
            }


            /**
             * Lanes are re-ranked on an axis only when they break their bounds or spacing there;
             * afterwards every free node is moved back between its lanes.
             */
            public void apply(final LayoutContext ctx, final LayoutGraph lg){
                if (GraphModel.this.graphModel == null){
                    return;
                }
                final DecodeContext graph = ctx.getView().getLayoutGraph();
                final ObjectList fixed = this.collectFixed(lg);
                if (!GraphModel.this.rowsFit()){
                    this.alignLanes(graph, fixed, false);
                }
                if (!GraphModel.this.columnsFit()){
                    this.alignLanes(graph, fixed, true);
                }
                this.clampNodes(lg);
            }


            /**
             * Fixed means mass 1.0, as tested by isFixed.
             */
            private ObjectList collectFixed(final LayoutGraph lg){
                final ObjectList fixed = new ObjectList();
                for (NodeCursor nc = lg.getDecodeContext().nodes(); nc.valid(); nc.next()){
                    final LayoutGraph.NodeInfo info = lg.getNodeInfo(nc.node());
                    if (ForceLayout.isFixed(info)){
                        fixed.add(info);
                    }
                }
                return fixed;
            }


            // Moves every free node back between the lanes bounding it
            public void clampNodes(final LayoutGraph lg){
                // For each free node that is neither group nor lane: if its left edge crosses the
                // left boundary it moves right to touch it, if its right edge crosses the right
                // boundary it moves left, never past the midpoint. Example: boundaries 100 and
                // 300, radius 20 and x 110 give min(200, 120) = 120; boundaries 100 and 130 with x
                // 105 give the midpoint 115. y works the same way.
                for (NodeCursor nc = lg.getDecodeContext().nodes(); nc.valid(); nc.next()){
                    final LayoutGraph.NodeInfo info = lg.getNodeInfo(nc.node());
                    if (!info.isGroup() && !ForceLayout.isLaneEdge(info) && !ForceLayout.isFixed(info)){
                        final NodeLanes lanes = GraphModel.this.laneOf(info);
                        // The boundaries are the lane before plus padBefore of the band after it,
                        // and the lane after minus the size of the band before it.
                        final double left = lanes.getRowLane().getValue() + lanes.getRowLane().getLast();
                        final double right = lanes.getColumnLane().getValue() - lanes.getColumnLane().getFirst();
                        final double midX = (right + left) / 2.0;
                        if (left > info.getX() - info.getRadius()){
                            info.setX(Math.min(midX, left + info.getRadius()));
                        }else if (right < info.getX() + info.getRadius()){
                            info.setX(Math.max(midX, right - info.getRadius()));
                        }
                        final double top = lanes.getColumnBand().getValue() + lanes.getColumnBand().getLast();
                        final double bottom = lanes.getRowBand().getValue() - lanes.getRowBand().getFirst();
                        final double midY = (bottom + top) / 2.0;
                        if (top > info.getY() - info.getRadius()){
                            info.setY(Math.min(midY, top + info.getRadius()));
                        }else if (bottom < info.getY() + info.getRadius()){
                            info.setY(Math.max(midY, bottom - info.getRadius()));
                        }
                    }
                }
            }

            // -----------------------------------------------------------------

            class LaneEntry
            {
                /**
                 * ROW_ENTRY marks fixed nodes and COLUMN_ENTRY lanes in the ranking graph.
                 */
                public static final byte ROW_ENTRY = 0;
                public static final byte COLUMN_ENTRY = 1;
                private final LayoutGraph.NodeInfo node;
                private final byte kindFlag;


                LaneEntry(final LayoutGraph.NodeInfo pgNode, final byte flag){
                    this.node = pgNode;
                    this.kindFlag = flag;
                }


                public LayoutGraph.NodeInfo getNode(){
                    return this.node;
                }


                public boolean isRowEntry(){
                    return this.kindFlag == 0;
                }
            }
        }
    }

    // -------------------------------------------------------------------------

    private static boolean isFixed(final Body n){
        // A body counts as fixed exactly when its mass is 1.0; fixed bodies bound the lanes and
        // are not moved by clampNodes or the lane ranking.
        return n.getMass() == 1.0;
    }


    /**
     * True for lane bodies of either axis.
     */
    private static boolean isLaneEdge(final Body n){
        return n.isColumnLane() || n.isRowLane();
    }


    // True if the ancestor is a group containing the descendant at any depth
    private static boolean isLaneOrigin(final Body ancestor, final Body descendant){
        // Walks up from the descendant's parent, so a body is not its own origin. Example: child c
        // of group g inside group h gives true for (g, c) and (h, c), and false for (c, g) because
        // c is no group.
        if (!ancestor.isGroup()){
            return false;
        }
        Body next = descendant.getParent();
        while (next != null && next != ancestor){
            next = next.getParent();
        }
        return next != null;
    }
}
