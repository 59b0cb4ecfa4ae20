/*
 * Builds, for a grouped graph, per-node lists of area modifiers that keep children inside their
 * container and keep other nodes out of containers. It sets preferred lengths for edges that cross
 * container borders and hands the lists to the boundary as a label model. layout first creates the
 * areas of each accepted container and pins it. It then files each nested container's keep-out
 * area under its nearest accepted ancestor. Finally it assigns every node a list and sets edge
 * lengths. release afterward disposes the node map and removes the model.
 */
package app.layout.force;

import app.geom.Insets;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeMarks;
import app.graph.NodePredicate;
import app.layout.DecodeContext;
import app.layout.grouping.GroupHierarchy;
import app.layout.grouping.GroupingKeys;
import app.util.FlagMapper;

import java.util.ArrayList;

class SpringLayouter implements Layouter {
    /**
     * Maps each node to the area list it must obey; filled by layout, handed to the boundary
     * through labelModel, and disposed in release.
     */
    private NodeMarks nodeMap;
    /**
     * Registered with obstacle at the end of layout and kept so release can remove it again.
     */
    private ConstantLabelModel labelModel;
    /**
     * Boundary given at construction; layout adds the label model to it and release removes it.
     */
    private final Boundary obstacle;


    SpringLayouter(Boundary obstacle) {
        this.obstacle = obstacle;
    }


    /**
     * Uses the graph's LabelKeys.FILTER provider, or a constant TRUE predicate when none is
     * registered, in which case every group node counts as an accepted container.
     */
    private NodePredicate findLabelMap(DecodeContext graph) {
        NodePredicate labelMap = graph.getDataProvider(LabelKeys.FILTER);
        if (labelMap == null)
            labelMap = FlagMapper.constant(Boolean.TRUE);
        return labelMap;
    }


    public void layout(LayoutContext ctx, LayoutGraph layoutGraph) {
        // q mirrors Settings.debug; when set, each loop below leaves at its first element before
        // doing its normal work, so no container areas are built.
        boolean q = Settings.debug;

        // graph supplies the hierarchy, geometry and data providers, while layoutGraph receives
        // weights, pins and preferred lengths.
        DecodeContext graph = layoutGraph.getLayoutGraph();
        // A flat graph returns before any node map is created in this call.
        if (GroupHierarchy.isFlat(graph))
            return;

        // dynamic node insets may be specified
        NodePredicate insetsMap = graph.getDataProvider(GroupingKeys.NODE_INSETS);

        // per-node lists of areas, handed to the boundary at the end
        nodeMap = graph.createNodeMap();

        // get information about the hierarchy of the graph elements
        GroupHierarchy hierarchyManager = new GroupHierarchy(graph);

        // create node maps
        NodeMarks nodeAreas = graph.createNodeMap();
        NodeMarks innerNodeAreas = graph.createNodeMap();

        // Keep-out areas of containers whose parent is the root; this is the list given to nodes
        // that have no accepted ancestor container.
        ArrayList containerAreas = new ArrayList();

        // Fallback of 5 on every side, used when there is no insets provider or it yields no
        // insets for a node.
        final Insets GENERIC_INSETS = new Insets(5, 5, 5, 5);
        // Group nodes this predicate rejects are treated as plain nodes in every pass below, and
        // so are skipped when looking for ancestors.
        final NodePredicate nodeFilter = findLabelMap(graph);

        // Create the areas of each accepted container: "nodeAreas" holds the area its children must stay in,
        // "innerNodeAreas" the area around it that other nodes must not enter.
        int countContainer = 0;

        NodeCursor nc = graph.nodes();
        while (nc.isValid()) {
            final Node2 node = nc.currentNode();
            boolean container = hierarchyManager.isGroupNode(node);

            if (q) {
                countContainer = container ? 1 : 0;
                break;
            }

            if (container && (!nodeFilter.test(node))) {
                container = false;
            }


            if (container) {
                ++countContainer;

                // insets rectangle
                Insets insets = GENERIC_INSETS;
                if (insetsMap != null) {
                    // get dynamic insets, if any
                    Insets dynInsets = Insets.from(insetsMap.get(node));
                    // Insets.from converts the provider's value; a null result keeps the generic
                    // insets.
                    if (dynInsets != null)
                        insets = dynInsets;
                }

                // Example: a node at (100, 50) sized 200 x 120 with insets of 5 gives the
                // rectangle (105, 55, 190, 110).
                double rectX = graph.getX(node) + insets.left;
                double rectY = graph.getY(node) + insets.top;
                double rectW = graph.getWidth(node) - insets.left - insets.right;
                double rectH = graph.getHeight(node) - insets.top - insets.bottom;

                // margin of the areas
                double adjustment = Math.min(rectW, rectH) / 10.0;
                AreaModifier outerArea;

                // The "outerArea" is the inset rectangle the children must not leave
                outerArea = new AreaModifier(new RectangleArea(rectX, rectY, rectW, rectH, adjustment), AreaModifier.KEEP_IN, 0, 1);
                outerArea.setStrength(10.0);

                // The list must be mutable, because the second pass appends the keep-out areas of
                // nested containers to it.
                ArrayList roa = new ArrayList(1);
                roa.add(outerArea);

                nodeAreas.set(node, roa);

                // The "innerArea" is the node rectangle widened by the margin, which other nodes must not enter.
                AreaModifier innerArea = new AreaModifier(new BoxObstacle(graph.getX(node) - adjustment, graph.getY(node) - adjustment, graph.getWidth(node) + 2 * adjustment, graph.getHeight(node) + 2 * adjustment, adjustment), AreaModifier.KEEP_OUT, 0, 1);

                // Example: for the node at (100, 50) sized 200 x 120, a margin of 11 gives the
                // keep-out box (89, 39, 222, 142).
                innerArea.setScope(AreaModifier.INNER);
                innerArea.setStrength(10);

                // collect the areas of top-level containers
                if (hierarchyManager.getParent(node) == hierarchyManager.getRoot()) {
                    // Only containers directly under the root go here; nested ones reach a list
                    // through the second pass.
                    containerAreas.add(innerArea);
                }

                innerNodeAreas.set(node, innerArea);

                layoutGraph.getNodeData(node).setWeight(1.0);
                layoutGraph.getNodeData(node).setPinned(true);
            }
            nc.next();
            if (q) break;
        }

        if (countContainer > 0) {
            // Add the inner area of each nested container to the area list of its nearest accepted ancestor.
            // This must be separated from the first loop, because all containers must have been identified before.
            nc = graph.nodes();
            while (nc.isValid()) {
                Node2 node = nc.currentNode();
                boolean container = hierarchyManager.isGroupNode(node);
                if (q) break;


                if (container && nodeFilter.test(node)) {
                    Node2 parent = hierarchyManager.getParent(node);
                    // Climbs past ancestors the filter rejects until an accepted container or the
                    // root is found.
                    while (parent != hierarchyManager.getRoot()) {
                        boolean parentLabel = nodeFilter.test(parent);
                        if (q) break;

                        if (parentLabel) {
                            break;
                        }
                        parent = hierarchyManager.getParent(parent);
                        if (q) break;
                    }
                    // Reaching the root means there is no accepted ancestor, so this container's
                    // keep-out area is added to no list in this pass.
                    if (parent != hierarchyManager.getRoot()) {
                        ((ArrayList) nodeAreas.get(parent)).add(innerNodeAreas.get(node));
                    }
                }
                nc.next();
                if (q) break;
            }
        }

        // Assign each node the area list of its nearest accepted ancestor container,
        // or the areas of the top-level containers if it has none.
        if (countContainer > 0) {
            nc = graph.nodes();
            while (nc.isValid()) {
                Node2 node = nc.currentNode();

                // Locked nodes that pass the filter are skipped and get no entry in nodeMap; with
                // the default all-TRUE filter, this applies to every locked node, container or
                // not.
                LayoutGraph.NodeData spec = layoutGraph.getNodeData(node);
                if (q) return;

                // locked containers get no area list
                if (spec.isLocked() && nodeFilter.test(node)) {
                    nc.next();
                    continue;
                }

                // Same upward walk as in the second pass, finding the nearest accepted ancestor.
                Node2 parent = hierarchyManager.getParent(node);
                while (parent != hierarchyManager.getRoot()) {
                    boolean parentLabel = nodeFilter.test(parent);
                    if (q) break;
                    if (parentLabel) {
                        break;
                    }
                    parent = hierarchyManager.getParent(parent);
                    if (q) break;
                }
                if (parent != hierarchyManager.getRoot()) {
                    // The node shares its ancestor's list: that ancestor's keep-in area plus the
                    // keep-out areas of the accepted containers filed under it.
                    nodeMap.set(node, nodeAreas.get(parent));
                    if (q) {
                        nodeMap.set(node, containerAreas);
                    }
                } else {
                    // Nodes with no accepted ancestor, including top-level containers themselves,
                    // all share the one list of top-level keep-out areas.
                    nodeMap.set(node, containerAreas);
                }
                nc.next();
                if (q) break;
            }

            // determine preferred lengths of edges
            EdgeCursor ec = graph.edges();
            while (ec.isValid()) {
                Edge e = ec.currentEdge();
                if (q) {
                    hierarchyManager.dispose();
                    return;
                }

                // Edges the hierarchy reports as group edges keep their preferred length.
                if (!hierarchyManager.isGroupEdge(e)) {

                    double len;
                    Node2 s = e.source();
                    Node2 t = e.target();
                    Node2 parentS = hierarchyManager.getParent(s);
                    Node2 parentT = hierarchyManager.getParent(t);
                    // A side counts as contained only when its direct parent is not the root and
                    // passes the filter. If that parent is rejected, neither this side's case nor
                    // the top-level case below applies.
                    boolean containerS = parentS != hierarchyManager.getRoot() && nodeFilter.test(parentS);
                    boolean containerT = parentT != hierarchyManager.getRoot() && nodeFilter.test(parentT);

                    // edge between nodes of two different containers: distance of the container centers
                    if (containerS && containerT && parentT != parentS) {
                        double parentSX = graph.getCenterX(parentS);
                        double parentSY = graph.getCenterY(parentS);
                        double parentTX = graph.getCenterX(parentT);
                        double parentTY = graph.getCenterY(parentT);

                        // Example: container centers at (0, 0) and (300, 400) give a preferred
                        // length of 500.
                        len = Math.sqrt((parentTX - parentSX) * (parentTX - parentSX) + (parentTY - parentSY) * (parentTY - parentSY));
                        layoutGraph.getEdgeData(e).setPreferredLength(len);
                    }

                    // edge from a top-level source to a target inside a container
                    else if (containerT && parentS == hierarchyManager.getRoot()) {
                        double halfWidth = graph.getWidth(parentT) / 2.0;
                        double halfHeight = graph.getHeight(parentT) / 2.0;
                        // Half the container's diagonal: a 120 x 160 container gives sqrt(60 * 60
                        // + 80 * 80) = 100, so the preferred length becomes 30.
                        len = Math.sqrt(halfWidth * halfWidth + halfHeight * halfHeight);
                        layoutGraph.getEdgeData(e).setPreferredLength(len * 0.3);
                    }

                    // edge from a source inside a container to a top-level target
                    else if (parentT == hierarchyManager.getRoot() && containerS) {
                        // Same diagonal-based length as the previous branch, measured on the
                        // source's container.
                        double halfWidth = graph.getWidth(parentS) / 2.0;
                        double halfHeight = graph.getHeight(parentS) / 2.0;
                        len = Math.sqrt(halfWidth * halfWidth + halfHeight * halfHeight);
                        layoutGraph.getEdgeData(e).setPreferredLength(len * 0.3);
                    }
                }
                // Edges within one container, between two top-level nodes, or touching a node
                // whose parent is a rejected container fall through all three branches unchanged.
                ec.next();
                if (q) break;
            }

            // register the per-node area lists with the boundary
            labelModel = new ConstantLabelModel(nodeMap);
            // The model passes nodeMap to the boundary as its map, so nodeMap must stay alive
            // until release.
            obstacle.addModel(labelModel);
        }
        // Disposing these maps leaves the area lists reachable, because nodeMap still refers to
        // them.
        graph.disposeNodeMap(nodeAreas);
        graph.disposeNodeMap(innerNodeAreas);
        hierarchyManager.dispose();
    }


    /**
     * Disposes nodeMap on the graph's DecodeContext and removes labelModel from the boundary,
     * nulling each one, so a second call finds nothing left to do.
     */
    void release(LayoutGraph graph) {
        if (nodeMap != null) {
            graph.getLayoutGraph().disposeNodeMap(nodeMap);
            nodeMap = null;
        }

        if (labelModel != null) {
            obstacle.removeModel(labelModel);
            labelModel = null;
        }
    }


    /**
     * Returns a displacement that depends on where a body sits in a box. Outside the box it is
     * zero, and inside the inner rectangle it is a unit vector away from the center. In the margin
     * band it is a push toward the outer edge, falling from 1 at the inner edge to 0 at the outer
     * edge, with rounded corners.
     */
    static class BoxObstacle implements Modifier2 {
        private double margin = 50;
        private double x;
        private double y;
        private double width;
        private double height;
        /**
         * These initializers run while x, y, width and height are still 0, so both centers start
         * at 0; setBounds and each setter recompute them.
         */
        private double centerX = x + width / 2.0; // to avoid recalculation of center coordinates
        private double centerY = y + height / 2.0; // here too.


        public void setBounds(double x, double y, double width, double height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            centerX = this.x + this.width / 2.0;
            centerY = this.y + this.height / 2.0;
        }

        public double getMargin() {
            return margin;
        }

        public void setMargin(double margin) {
            this.margin = margin;
        }

        public double getHeight() {
            return height;
        }

        public void setHeight(double height) {
            this.height = height;
            centerY = y + height / 2.0;
        }

        public double getWidth() {
            return width;
        }

        public void setWidth(double width) {
            this.width = width;
            centerX = x + width / 2.0;
        }

        public double getX() {
            return x;
        }

        public void setX(double x) {
            this.x = x;
            centerX = x + width / 2.0;
        }

        public double getY() {
            return y;
        }

        public void setY(double y) {
            this.y = y;
            centerY = y + height / 2.0;
        }

        public BoxObstacle() {
        }

        public BoxObstacle(double x, double y, double width, double height, double margin) {
            setBounds(x, y, width, height);
            this.margin = margin;
        }

        public Point2 apply(Body body2, LayoutContext ctx, final Displacement body) {
            {
                final Point2 p = body2.getPosition();

                if (width <= 0 || height <= 0) {
                    // empty box, displacement is left unchanged
                    return body;
                }

                // inner rectangle, shrunk by the margin on each side
                double innerwidth = width - 2 * margin, innerheight = height - 2 * margin;
                // Offset from the box center, with the body's getOffset value subtracted on both
                // axes.
                double dx = p.getX() - centerX - body2.getOffset();
                double dy = p.getY() - centerY - body2.getOffset();

                if (Math.abs(dx) > width / 2.0 || Math.abs(dy) > height / 2.0) {
                    // body lies outside the box, no displacement
                    body.clear();
                    return body;
                } else if (Math.abs(dx) <= (innerwidth / 2.0) && Math.abs(dy) <= (innerheight / 2.0)) {
                    // inside the inner rectangle: unit vector along the offset from the center
                    body.set(dx, dy, 0);
                    body.normalize();
                    return body;
                }


                double ox = 0;
                double oy = 0;
                // Example: in a box of 100 x 60 centered at the origin with margin 10, the inner
                // half sizes are 40 and 20; a body at (45, 0) gives ox = 5 and the result (0.5, 0,
                // 0).
                if (dx > innerwidth / 2.0) {
                    ox = (width / 2.0) - dx;
                    if (Math.abs(dy) <= innerheight / 2.0) {
                        body.set(ox / margin, 0, 0);
                        return body;
                    }
                } else if (dx < -innerwidth / 2.0) {
                    ox = (-width / 2.0) - dx;
                    if (Math.abs(dy) <= innerheight / 2.0) {
                        body.set(ox / margin, 0, 0);
                        return body;
                    }
                }

                if (dy > innerheight / 2.0) {
                    oy = (height / 2.0) - dy;
                    if (Math.abs(dx) <= innerwidth / 2.0) {
                        body.set(0, oy / margin, 0);
                        return body;
                    }
                } else if (dy < -innerheight / 2.0) {
                    oy = (-height / 2.0) - dy;
                    if (Math.abs(dx) <= innerwidth / 2.0) {
                        body.set(0, oy / margin, 0);
                        return body;
                    }
                }

                // body lies in a corner of the margin
                double insetX = margin - Math.abs(ox);
                double insetY = margin - Math.abs(oy);

                // no displacement beyond the rounded corner
                double mag = Math.sqrt(insetX * insetX + insetY * insetY);
                // Points farther than margin from the inner corner get zero, which rounds off the
                // outer corner of the band.
                if (mag > margin) {
                    body.clear();
                    return body;
                }
                // Example with the same box: a body at (45, 25) gives ox = oy = 5, insets of 5 and
                // 5, mag of about 7.07 and p2 of about 0.29, so the result is about (0.21, 0.21).
                double p2 = 1.0 - mag / margin;

                body.set(ox, oy, 0);

                // we just care about the direction of the resultant vector and not it's magnitude
                body.normalize();

                // make resultant force scaled by p2
                body.scale(p2);

                return body;
            }
        }
    }


    /**
     * Label model that returns the map given at construction, whatever graph it is asked about.
     */
    static class ConstantLabelModel extends LabelModel {
        private NodePredicate labelMap;

        ConstantLabelModel(NodePredicate map) {
            labelMap = map;
        }

        protected NodePredicate getLabelMap(DecodeContext graphLoader) {
            return labelMap;
        }
    }
}
