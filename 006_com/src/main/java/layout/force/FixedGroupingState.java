/*
 * Prepares a force run for graphs with fixed group nodes. For each group the node filter accepts,
 * it builds an inner box shape and a dotted outer rounded box and pins the group. The outer boxes
 * are gathered into the shape list of the nearest accepted ancestor, or into a root list. Every
 * other node then gets the shape list of its enclosing accepted group through the positions store,
 * which a TreeNode2 filter exposes to the layout data provider. Edge lengths between groups are
 * reset from the group geometry. apply leaves positions and the filter in place, so release must
 * follow to free them.
 */
package layout.force;

import app.geom.Bounds;
import app.layout.LayoutGraph;
import app.layout.align.GroupHelper;
import app.layout.align.GroupingKeys;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.ArrayUtil;

import java.util.ArrayList;

/**
 * Assigns each node the shapes of its enclosing fixed group and adjusts the
 * lengths of edges that connect fixed groups.
 */
class FixedGroupingState implements ForceUpdater {

    /**
     * Receives the TreeNode2 filter in apply and gives it back in release.
     */
    private final LayoutDataProvider layoutGraph;
    /**
     * Shapes assigned to each node.
     */
    private TypedStore positions;
    /**
     * Filter that exposes the assigned shapes.
     */
    private TreeNode2 filter;

    FixedGroupingState(LayoutDataProvider layoutGraph) {
        this.layoutGraph = layoutGraph;
    }

    /**
     * Without a provider under FIXED_GROUP_NODE_DP_KEY, every node reads as accepted, so every
     * group node is handled as fixed.
     */
    private DataProvider getNodeFilter(LayoutGraph g) {
        DataProvider filter =
                g.getDataProvider(FixedGroupingFeature.FIXED_GROUP_NODE_DP_KEY);
        if (filter == null) {
            filter = ArrayUtil.constantProvider(Boolean.TRUE);
        }
        return filter;
    }

    @Override
    public void apply(LayoutContext layoutContext, ForceDirectedLayouter layouter) {
        LayoutGraph g = layouter.getGraph();
        // When hasGroups reports true, apply returns before creating any store, so positions and
        // filter keep their previous values.
        if (GroupHelper.hasGroups(g)) {
            return;
        }
        DataProvider insets = g.getDataProvider(GroupingKeys.INSETS_KEY);
        // This store stays alive after apply because the filter reads it, and only release frees
        // it. Shapes and groupShapes, by contrast, are freed at the end of this method.
        positions = g.createStore();
        GroupHelper helper = new GroupHelper(g);
        TypedStore shapes = g.createStore();
        TypedStore groupShapes = g.createStore();
        ArrayList rootGroupShape = new ArrayList();
        Bounds defaultInsets = new Bounds(5, 5, 5, 5);
        DataProvider nodeFilter = getNodeFilter(g);
        int fixedGroupCount = 0;
        // First pass. For example, a group at (0,0) sized 100 by 60 with the default insets of 5
        // gets an inner box at (5,5) sized 90 by 50 with radius 5, and an outer box at (-5,-5)
        // sized 110 by 70.
        for (NodeCursor cursor = g.nodeCursor(); cursor.valid(); cursor.next()) {
            Node3 node = cursor.current();
            boolean isGroup = helper.isGroupNode(node);
            if (isGroup && nodeFilter.getBoolean(node)) {
                ++fixedGroupCount;
                Bounds insetsVal = defaultInsets;
                if (insets != null) {
                    Bounds insetsVal2 = Bounds.of(insets.get(node));
                    if (insetsVal2 != null) {
                        insetsVal = insetsVal2;
                    }
                }
                double x = g.getX(node) + insetsVal.left;
                double y = g.getY(node) + insetsVal.top;
                double width = g.getWidth(node) - insetsVal.left - insetsVal.right;
                double height = g.getHeight(node) - insetsVal.top - insetsVal.bottom;
                double radius = Math.min(width, height) / 10;
                NodeBox rectangle = new NodeBox(x, y, width, height, radius);
                LocalizedStrings strings = new LocalizedStrings(rectangle,
                        LocalizedStrings.KIND_BOX, 0, 1);
                strings.setStroke(10);
                ArrayList shape = new ArrayList(1);
                shape.add(strings);
                shapes.setObject(node, shape);
                RoundedBox rectangle2 = new RoundedBox(g.getX(node) - radius,
                        g.getY(node) - radius, g.getWidth(node) + 2 * radius, g.getHeight(node) + 2 * radius,
                        radius);
                LocalizedStrings strings2 = new LocalizedStrings(rectangle2,
                        LocalizedStrings.KIND_ROUND_BOX, 0, 1);
                strings2.setStyle(LocalizedStrings.STYLE_DOTTED);
                strings2.setStroke(10);
                // Only groups directly below the root go into the root list. Deeper groups are
                // attached to an ancestor's list in the second pass.
                if (helper.parentOf(node) == helper.rootNode()) {
                    rootGroupShape.add(strings2);
                }
                groupShapes.setObject(node, strings2);
                // Pinning keeps fixed groups from moving while the force run places their content.
                layouter.getLayoutNode(node).setMass(1);
                layouter.getLayoutNode(node).setPinned(true);
            }
        }
        if (fixedGroupCount > 0) {
            // Second pass: climbs past groups the filter rejects, so an accepted group nested
            // inside a rejected one still lands in the list of its nearest accepted ancestor. That
            // ancestor's shape list must already exist from the first pass.
            for (NodeCursor cursor = g.nodeCursor(); cursor.valid(); cursor.next()) {
                Node3 node = cursor.current();
                boolean isGroup = helper.isGroupNode(node);
                if (isGroup && nodeFilter.getBoolean(node)) {
                    Node3 parent = helper.parentOf(node);
                    while (parent != helper.rootNode() && !nodeFilter.getBoolean(parent)) {
                        parent = helper.parentOf(parent);
                    }
                    if (parent != helper.rootNode()) {
                        ArrayList shape = (ArrayList) shapes.getObject(parent);
                        shape.add(groupShapes.getObject(node));
                    }
                }
            }
        }
        if (fixedGroupCount > 0) {
            for (NodeCursor cursor = g.nodeCursor(); cursor.valid(); cursor.next()) {
                Node3 node = cursor.current();
                LayoutNode data = layouter.getLayoutNode(node);
                // Gives every node that is not both fixed and accepted the shape list it is
                // confined to. Nodes under the same group share one list object.
                if (!data.isFixed() || !nodeFilter.getBoolean(node)) {
                    Node3 parent = helper.parentOf(node);
                    while (parent != helper.rootNode() && !nodeFilter.getBoolean(parent)) {
                        parent = helper.parentOf(parent);
                    }
                    if (parent != helper.rootNode()) {
                        positions.setObject(node, shapes.getObject(parent));
                    } else {
                        positions.setObject(node, rootGroupShape);
                    }
                }
            }
            for (EdgeCursor cursor = g.edgeCursor(); cursor.valid(); cursor.next()) {
                Edge e = cursor.current();
                // These rules look only at the immediate parents of the endpoints, not at farther
                // accepted ancestors. Edges that match no rule keep their length.
                if (!helper.isInternalEdge(e)) {
                    Node3 s = e.source();
                    Node3 t = e.target();
                    Node3 p1 = helper.parentOf(s);
                    Node3 p2 = helper.parentOf(t);
                    boolean sAttach = p1 != helper.rootNode() && nodeFilter.getBoolean(p1);
                    boolean tAttach = p2 != helper.rootNode() && nodeFilter.getBoolean(p2);
                    // Example: accepted parents centered at (0,0) and (30,40) give a length of 50,
                    // the distance between the centers.
                    if (sAttach && tAttach && p2 != p1) {
                        double cx1 = g.getCenterX(p1);
                        double cy1 = g.getCenterY(p1);
                        double cx2 = g.getCenterX(p2);
                        double cy2 = g.getCenterY(p2);
                        double radius = Math.sqrt((cx2 - cx1) * (cx2 - cx1) + (cy2 - cy1) * (cy2 - cy1));
                        layouter.getLayoutEdge(e).setLength(radius);
                    } else if (tAttach && p1 == helper.rootNode()) {
                        double halfWidth = g.getWidth(p2) / 2;
                        double halfHeight = g.getHeight(p2) / 2;
                        double radius = Math.sqrt(halfWidth * halfWidth + halfHeight * halfHeight);
                        layouter.getLayoutEdge(e).setLength(radius * 0.3);
                    } else if (p2 == helper.rootNode() && sAttach) {
                        double halfWidth = g.getWidth(p1) / 2;
                        double halfHeight = g.getHeight(p1) / 2;
                        double radius = Math.sqrt(halfWidth * halfWidth + halfHeight * halfHeight);
                        layouter.getLayoutEdge(e).setLength(radius * 0.3);
                    }
                }
            }
            // The filter is registered only when some fixed group exists, so release removes a
            // filter only if one was added.
            filter = new TreeNode2(positions);
            layoutGraph.addFilter(filter);
        }
        g.releaseStore(shapes);
        g.releaseStore(groupShapes);
        helper.release();
    }

    /**
     * Frees the positions store and removes the filter. Each step is guarded and nulls its field
     * afterwards, so a second call does nothing.
     */
    void release(ForceDirectedLayouter layouter) {
        if (positions != null) {
            LayoutGraph g = layouter.getGraph();
            g.releaseStore(positions);
            positions = null;
        }
        if (filter != null) {
            layoutGraph.removeFilter(filter);
            filter = null;
        }
    }
}
