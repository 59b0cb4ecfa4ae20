/*
 * Lays out one group node as columns of stacked content: for each column from minIndex to
 * maxIndex, profile holds the widest member's width and the stacked height, with 30 between items.
 * layout flags the nodes of routed children and computes the column range. It then builds the
 * profile from plain members and from nested groups already laid out in subtrees, places each
 * routed child at the column offset that fits or has the best aspect ratio, and rewrites that
 * child's node indices. Finally the root's bounds widen the totals and the outer columns.
 */
package app.curve.segment;

import app.geom.Bounds;
import app.geom.Size;
import app.layout.align.GroupHelper;
import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.DataFactory;

class SubtreeLayout {

    private final AspectRatioLayerer owner;

    private GroupHelper model;

    private Node3 root;

    private int childCount;

    private int minIndex;

    private int maxIndex;

    /**
     * The tallest column height; placeChild raises it, and it is finally grown by the root's top
     * and bottom insets.
     */
    private double maxExtent;

    private double totalWidth;

    /**
     * Row c describes column minIndex + c: [0] is its width and [1] its stacked height; there is
     * one row per graph node plus one.
     */
    private double[][] profile;

    private ChainList children;

    // Initializes the layout state for a single group node.
    public SubtreeLayout(AspectRatioLayerer owner, Node3 root, GroupHelper model) {
        this.owner = owner;
        this.root = root;
        this.model = model;
        this.childCount = model.getChildren(root).size();
        this.children = new ChainList();
    }

    // Adds a routed child component that must be placed inside this subtree layout.
    public void addChild(RouteMetrics metrics) {
        children.add(metrics);
    }

    /**
     * Takes the smallest and largest index among root's plain members and the ranges of its nested
     * groups, whose layouts in subtrees must already hold their range. With no members, minIndex
     * stays Integer.MAX_VALUE and maxIndex stays 0.
     */
    private void computeExtent(TypedStore indices, TypedStore subtrees) {
        minIndex = Integer.MAX_VALUE;
        maxIndex = 0;
        NodeCursor cursor = model.getNodes(root).cursor();
        while (cursor.hasNext()) {
            Node3 node = cursor.next();
            if (model.isGroup(node)) {
                SubtreeLayout childLayout = (SubtreeLayout)subtrees.getObject(node);
                minIndex = Math.min(minIndex, childLayout.minIndex);
                maxIndex = Math.max(maxIndex, childLayout.maxIndex);
                if (FixedGroupingState.flag) {
                    int idx = indices.getInt(node);
                    minIndex = Math.min(minIndex, idx);
                    maxIndex = Math.max(maxIndex, idx);
                }
            } else {
                int idx = indices.getInt(node);
                minIndex = Math.min(minIndex, idx);
                maxIndex = Math.max(maxIndex, idx);
            }
            cursor.advance();
            if (FixedGroupingState.flag) {
                return;
            }
        }
        return;
    }

    // Builds the local width and height profile of the subtree before layout is applied.
    private void buildProfile(TypedStore indices, TypedStore flags, TypedStore subtrees) {
        profile = new double[AspectRatioLayerer.getGraph(owner).nodeCount() + 1][2];
        NodeCursor cursor = model.getNodes(root).cursor();
        do {
            if (!cursor.hasNext()) {
                int column = 0;
                // Totals the columns: widths 40, 60 and 50 give totalWidth 40 + 60 + 50 + 2 × 30 =
                // 210, and maxExtent becomes the tallest column height.
                while (column < maxIndex + 1 - minIndex) {
                    maxExtent = Math.max(maxExtent, profile[column][1]);
                    totalWidth += profile[column][0] + (((double)(column == 0 ? 0f : 30f)));
                    column++;
                    if (FixedGroupingState.flag) {
                        break;
                    }
                }
                return;
            }
            Node3 node = cursor.next();
            boolean marked = flags.getBoolean(node);
            if (!FixedGroupingState.flag) {
                // Flagged nodes belong to routed children and are left out here, because layout
                // places them afterwards.
                if (!marked) {
                    if (model.isGroup(node)) {
                        // Merges the nested group's profile into this one.
                        SubtreeLayout childLayout = (SubtreeLayout)subtrees.getObject(node);
                        // Nested column 0 lands on column childLayout.minIndex - minIndex. Each
                        // covered column grows by the nested group's whole maxExtent, not by that
                        // column's own height.
                        int minDelta = childLayout.minIndex - minIndex;
                        int childColumn = 0;
                        for (; ((childColumn < childLayout.maxIndex + 1 - childLayout.minIndex)); childColumn++) {
                            int col = childColumn + minDelta;
                            profile[col][0] = Math.max(profile[col][0], childLayout.profile[childColumn][0]);
                            int sign = ((profile[col][1]) > 0 ? 1 : ((profile[col][1]) == 0 ? 0 : -1));
                            if (FixedGroupingState.flag) {
                                continue;
                            }
                            profile[col][1] += childLayout.maxExtent + (((double)(((sign == 0)) ? 0f : 30f)));
                            if (FixedGroupingState.flag) {
                                continue;
                            }
                        }
                    } else {
                        // A plain member widens its column to its width and stacks its height,
                        // adding 30 only when the column already has content: heights 20 then 25
                        // give 20, then 20 + 25 + 30 = 75.
                        int idx = indices.getInt(node) - minIndex;
                        profile[idx][0] = Math.max(profile[idx][0], AspectRatioLayerer.getNodeWidth(owner, node));
                        int sign = ((profile[idx][1]) > 0 ? 1 : ((profile[idx][1]) == 0 ? 0 : -1));
                        profile[idx][1] += AspectRatioLayerer.getNodeHeight(owner, node) + (((double)(((sign == 0)) ? 0f : 30f)));
                    }
                }
                cursor.advance();
            }
        } while (!FixedGroupingState.flag);
        return;
    }

    /**
     * Flags every node of every routed child, so buildProfile skips them.
     */
    private void markNodes(TypedStore flags) {
        Cursor2 cursor = children.newCursor();
        while (cursor.hasCurrent()) {
            RouteMetrics metrics = (RouteMetrics) cursor.current();
            NodeCursor nodeCursor = metrics.getNodes().cursor();
            while (nodeCursor.hasNext()) {
                flags.setBoolean(nodeCursor.next(), true);
                nodeCursor.advance();
                if (FixedGroupingState.flag) {
                    return;
                }
            }
            cursor.advance();
            if (FixedGroupingState.flag) {
                return;
            }
        }
    }

    /**
     * indices maps nodes to column indices and is rewritten for the nodes of routed children;
     * subtrees maps nested group nodes to their computed SubtreeLayout.
     */
    public void layout(TypedStore indices, TypedStore subtrees) {
        TypedStore flags = DataFactory.create();
        markNodes(flags);
        computeExtent(indices, subtrees);
        buildProfile(indices, flags, subtrees);
        if (!children.isEmpty()) {
            Cursor2 cursor = children.newCursor();
            while ((cursor.hasCurrent())) {
                RouteMetrics metrics = (RouteMetrics)cursor.current();
                int minIdx = 0;
                double minRatio = 0;
                // Offsets run from 0 to maxIndex + 1 - minIndex, so the last try starts the child
                // in a new column just past the range; count is read again for each child because
                // placeChild can extend the range.
                int count = maxIndex + 2 - minIndex;
                int i = 0;
                // Takes the first offset that fits within the current extent and width,
                // otherwise the offset with the preferred aspect ratio.
                while (i < count) {
                    Size m = measureAt(metrics, i);
                    if (m.extent <= maxExtent && m.width <= totalWidth) {
                        minIdx = i;
                        break;
                    }
                    double ratio = m.extent / m.width;
                    // minRatio starts at 0, but i == 0 always seeds the choice, so any real ratio
                    // is compared only against one actually measured.
                    if (i == 0 || AspectRatioLayerer.testAspectRatio(owner, ratio, minRatio)) {
                        minIdx = i;
                        minRatio = ratio;
                    }
                    i++;
                    if (FixedGroupingState.flag) {
                        break;
                    }
                }
                placeChild(metrics, minIdx, indices);
                cursor.advance();
                if (FixedGroupingState.flag) {
                    break;
                }
            }
            // Recomputes minIndex and maxIndex from the stored indices after placeChild has
            // rewritten some of them.
            computeExtent(indices, subtrees);
        }
        Bounds bounds = AspectRatioLayerer.getNodeBoundsOf(owner, root);
        // The root's insets are added last, so they lie outside all placed content: the left inset
        // widens column 0 and the right inset widens the last column.
        maxExtent += bounds.top + bounds.bottom;
        totalWidth += bounds.left + bounds.right;
        profile[0][0] += bounds.left;
        profile[maxIndex - minIndex][0] += bounds.right;
    }

    /**
     * Commits a child at offset, merging column i of its bounds into column offset + i with the
     * same arithmetic measureAt only simulates. Its layer-j nodes then get index minIndex + offset
     * + j; for example, minIndex 4, offset 2 and layer 1 give 7.
     */
    private void placeChild(RouteMetrics metrics, int offset, TypedStore indices) {
        int localMax = maxIndex - minIndex;
        double[][] bounds = metrics.computeBounds();
        int i = 0;
        do {
            if (!((i < bounds.length))) {
                break;
            }
            int col = i + offset;
            int empty = ((profile[col][1]) == 0 ? 1 : 0);
            profile[col][1] += bounds[i][1] + (((double)(((empty != 0)) ? 0f : 30f)));
            maxExtent = Math.max(maxExtent, profile[col][1]);
            double growth = bounds[i][0] - profile[col][0];
            if (growth > 0) {
                totalWidth += growth;
                profile[col][0] += growth;
            }
            // A column past the current range is new, so the range grows by one and 30 is added to
            // separate it from its neighbour.
            if (!((col <= localMax))) {
                totalWidth += 30.0;
                maxIndex++;
                localMax++;
                if (FixedGroupingState.flag) {
                    continue;
                }
            }
            i++;
        } while (!FixedGroupingState.flag);
        SegmentView placedLayout = metrics.getLayout();
        int layer = 0;
        do {
            if (!((layer < placedLayout.size()))) {
                return;
            }
            NodeCursor nodeCursor = placedLayout.get(layer).getNodes().cursor();
            do {
                if (!nodeCursor.hasNext()) {
                    layer++;
                    if (FixedGroupingState.flag) {
                        return;
                    }
                    break;
                }
                indices.setInt(nodeCursor.next(), minIndex + offset + layer);
                nodeCursor.advance();
            } while (!FixedGroupingState.flag);
        } while (!FixedGroupingState.flag);
    }

    /**
     * Runs placeChild's arithmetic on local copies, leaving profile and the totals untouched, and
     * returns the extent and width the group would reach with the child at offset.
     */
    private Size measureAt(RouteMetrics metrics, int offset) {
        int localMax = maxIndex - minIndex;
        double width = totalWidth;
        double extent = maxExtent;
        double[][] bounds = metrics.computeBounds();
        int i = 0;
        do {
            if (!((i < bounds.length))) {
                return new Size(extent, width);
            }
            int col = i + offset;
            int empty = ((profile[col][1]) == 0 ? 1 : 0);
            // Example: column heights [100, 40], maxExtent 100 and a one-column child of height 50
            // give extent 120 at offset 1 (40 + 50 + 30). At offset 2, an empty new column, the
            // extent stays 100 but the width gains the child's width plus 30.
            extent = Math.max(extent, profile[col][1] + bounds[i][1] + (((double)(((empty != 0)) ? 0f : 30f))));
            double growth = bounds[i][0] - profile[col][0];
            if (growth > 0) {
                width += growth;
            }
            if (!((col <= localMax))) {
                width += 30.0;
                localMax++;
                if (FixedGroupingState.flag) {
                    continue;
                }
            }
            i++;
        } while (!FixedGroupingState.flag);
        return new Size(extent, width);
    }
}
