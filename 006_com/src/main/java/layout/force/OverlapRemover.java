/*
 * Runs the wrapped layouter, if any, and then places the content of each fixed group node inside
 * that group's inset rectangle with Displacement.apply. Nodes are first mapped to their nearest
 * fixed ancestor in a store handed to a NodeBuffer. The buffer receives each group before its
 * content is processed and is flushed at the end.
 */
package layout.force;

import app.distortion.Displacement;
import app.geom.Bounds;
import app.graph.layout2.LayoutKeys;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.Layouter;
import app.layout.align.GroupHelper;
import app.layout.align.GroupingKeys;
import app.linked.DataProvider;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.GraphRemover;
import graph.transform.NodeBuffer;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Runs the core layouter and then post-processes every fixed group node
 * within its inner bounds.
 */
class OverlapRemover extends AbstractLayouter {

    public OverlapRemover(Layouter layouter) {
        super(layouter);
    }

    public OverlapRemover() {
        super();
    }

    /**
     * Always returns true, so the wrapped layouter's own applicability is never consulted.
     */
    @Override
    public boolean isApplicable(LayoutGraph layoutGraph) {
        return true;
    }

    @Override
    public void arrange(LayoutGraph layoutGraph) {
        if (getLayouter() != null) {
            getLayouter().arrange(layoutGraph);
        }
        DataProvider insets = layoutGraph.getDataProvider(GroupingKeys.INSETS_KEY);
        DataProvider grouped = layoutGraph.getDataProvider(FixedGroupingFeature.FIXED_GROUP_NODE_DP_KEY);
        // The post step runs only when hasGroups reports false and a fixed group provider is
        // registered. Otherwise only the wrapped layouter runs.
        if (!GroupHelper.hasGroups(layoutGraph) && grouped != null) {
            Bounds defaultInsets = new Bounds(5, 5, 5, 5);
            GroupHelper helper = new GroupHelper(layoutGraph);
            TypedStore tree = layoutGraph.createStore();
            HashSet groups = new HashSet();
            // Splits the nodes: accepted group nodes are collected, and every other node is mapped
            // to its nearest accepted ancestor, or to the root node when none exists.
            for (NodeCursor cursor = layoutGraph.nodeCursor(); cursor.valid(); cursor.next()) {
                Node3 node = cursor.current();
                if (helper.isGroupNode(node) && grouped.getBoolean(node)) {
                    groups.add(node);
                } else {
                    Node3 parent = helper.parentOf(node);
                    while (parent != helper.rootNode() && !grouped.getBoolean(parent)) {
                        parent = helper.parentOf(parent);
                    }
                    tree.setObject(node, parent);
                }
            }
            NodeBuffer buffer = new NodeBuffer(layoutGraph, tree);
            // HashSet iteration order is unspecified, so groups may be processed in any order.
            Iterator iterator = groups.iterator();
            while (iterator.hasNext()) {
                Node3 group = (Node3) iterator.next();
                buffer.add(group);
                Bounds insetsVal = defaultInsets;
                if (insets != null) {
                    Bounds insetsVal2 = Bounds.of(insets.get(group));
                    if (insetsVal2 != null) {
                        insetsVal = insetsVal2;
                    }
                }
                // Uses the same inner rectangle as the fixed grouping shapes: a 100 by 60 group at
                // (0,0) with the default insets of 5 yields (5,5) sized 90 by 50.
                double x = layoutGraph.getX(group) + insetsVal.left;
                double y = layoutGraph.getY(group) + insetsVal.top;
                double width = layoutGraph.getWidth(group) - insetsVal.left - insetsVal.right;
                double height = layoutGraph.getHeight(group) - insetsVal.top - insetsVal.bottom;
                GraphRemover remover = new GraphRemover(layoutGraph);
                // For each group, nodes the node filter rejects are handed to the remover before
                // Displacement runs, and flushPending is called afterwards.
                DataProvider nodeFilter = layoutGraph.getDataProvider(LayoutKeys.NODE_FILTER_KEY);
                if (nodeFilter != null) {
                    for (NodeCursor cursor2 = layoutGraph.nodeCursor(); cursor2.valid();
                         cursor2.next()) {
                        Node3 node = cursor2.current();
                        if (!nodeFilter.getBoolean(node)) {
                            remover.removeNode(node);
                        }
                    }
                }
                Displacement.apply(layoutGraph, x, y, width, height);
                if (nodeFilter != null) {
                    remover.flushPending();
                }
            }
            // Flushed once after all groups have been processed; then the store and the helper are
            // freed.
            buffer.flush();
            layoutGraph.releaseStore(tree);
            helper.release();
        }
    }
}
