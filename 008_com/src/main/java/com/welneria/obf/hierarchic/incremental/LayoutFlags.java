/*
 * Base for node placement that keeps spacing and size settings, the graph being laid out and a
 * per-node distance map. runLayout stores the graph, fills the distance map with initPositions,
 * hands the blocks to the subclass's doLayout and then releases the map, so getPosition only works
 * inside doLayout. The margin, edge and extent queries read margin providers from that stored
 * graph and give zero for nodes that have an entry in nodeMarks, which must be set first.
 * placeBlocks and placeNodesInRow instead stack rows along y on the graph passed to them. The
 * static aborted flag is read by the loops of this package.
 */
package com.welneria.obf.hierarchic.incremental;

import com.welneria.obf.graph.core.DataProvider;
import com.welneria.obf.graph.core.EdgeCursor;
import com.welneria.obf.graph.core.Node2;
import com.welneria.obf.graph.core.NodeCursor;
import com.welneria.obf.graph.core.NodeList2;
import com.welneria.obf.graph.core.NodeMap;
import com.welneria.obf.graph.geom.Point2;
import com.welneria.labeling.placement.LayoutGraph;
import com.welneria.obf.graph.util.Factory;

public abstract class LayoutFlags implements
        LayoutKeys {
    /**
     * Key of an edge provider whose values can widen the gap after a row in placeNodesInRow; null
     * skips that lookup.
     */
    protected Object weightKey;
    /**
     * Shared flag read by the loops of this package.
     */
    public static boolean aborted;
    /**
     * Only stored and returned here; no method in this class reads it.
     */
    protected double layerSpacing = 0.0;
    /**
     * Base gap between nodes, handed to SpacingCalculator when the graph has no node distance
     * provider.
     */
    protected double nodeSpacing = 5.0;
    /**
     * Used by placeNodesInRow as the default gap between one row and the next.
     */
    protected double nodeHeight = 60.0;
    /**
     * Set by runLayout; margin and edge queries read it, while placeNodesInRow and placeBlocks use
     * their own graph argument.
     */
    protected LayoutGraph graph;
    /**
     * Per-node distance to the next node in its block, built by initPositions and cleared by
     * releasePositions.
     */
    protected NodeMap positions;
    /**
     * Nodes with an entry here get zero margins; must be set before any margin query.
     */
    protected NodeMap nodeMarks;
    /**
     * Width handed to SpacingCalculator when the graph has no node distance provider.
     */
    protected double nodeWidth = 20.0;

    public void setNodeSpacing(double spa) {
        nodeSpacing = spa;
    }

    public void setLayerSpacing(double spa) {
        layerSpacing = spa;
    }

    public double getNodeSpacing() {
        return nodeSpacing;
    }

    public double getLayerSpacing() {
        return layerSpacing;
    }

    public void setNodeWidth(double w) {
        nodeWidth = w;
    }

    public void setNodeHeight(double h) {
        nodeHeight = h;
    }

    public void setNodeMarks(NodeMap nm) {
        nodeMarks = nm;
    }

    public double getNodeWidth() {
        return nodeWidth;
    }

    public double getNodeHeight() {
        return nodeHeight;
    }

    public void setWeightKey(Object key) {
        weightKey = key;
    }

    /**
     * Takes a cursor over each block and places the blocks row by row.
     */
    public void placeBlocks(LayoutGraph graph, NodeList2[] blocks) {
        boolean aborted = LayoutFlags.aborted;
        // One cursor per block, so each block is placed as one row, in array order.
        NodeCursor[] alignedRows = new NodeCursor[blocks.length];
        for (int j = 0; j < blocks.length; j++) {
            alignedRows[j] = blocks[j].nodes();
            if(aborted) return;
        }
        placeNodesInRow(graph, alignedRows);
    }

    public void placeNodesInRow(LayoutGraph graph, NodeCursor[] rows) {
        boolean aborted = LayoutFlags.aborted;
        // Rows are stacked along y: deltaX is the top of the current row, and each node is centred
        // vertically in its row and keeps its x.
        double[] rowHeight = new double[rows.length];
        double deltaX = 0;
        int j;
        for (j = 0; j < rows.length; j++) {
            double height = 0.0;
            NodeCursor rc = rows[j];
            measure:
            {
                for (rc.toFirst(); rc.ok(); rc.next()) {
                    height = Math.max(height, graph.getHeight(rc.node()));
                    if (aborted) {
                        rc.next();
                        break measure;
                    }
                }
                rowHeight[j] = height;
            }
            // place alignment nodes
            double offset;
            place:
            {
                for (rc.toFirst(); rc.ok(); rc.next()) {
                    // Example: a row 40 high and a node 20 high give delta 10, so the node's top
                    // sits 10 below the row's top.
                    double delta = (rowHeight[j] - graph.getHeight(rc.node())) / 2.0;
                    graph.setLocation(rc.node(), new Point2(graph.getX(rc.node()), deltaX + delta));
                    if (aborted) {
                        rc.next();
                        offset = delta;
                        break place;
                    }
                }
                // get layer offset
                offset = getNodeHeight();
            }
            // The while serves as a block that is left with break when no provider is registered
            // under weightKey; otherwise the gap becomes the largest value on any out-edge of the
            // row, but never less than the node height.
            offsets:
            while (weightKey != null) {
                DataProvider edgeDist = graph.getDataProvider(weightKey);
                if (edgeDist == null) {
                    break;
                }
                for (rc.toFirst(); rc.ok(); rc.next()) {
                    EdgeCursor ec = rc.node().outEdges();
                    if (aborted) {
                        continue offsets;
                    }
                    for (; ec.ok(); ec
                            .next()) {
                        offset = Math.max(offset, edgeDist
                                .getDouble(ec.edge()));
                    }
                }
                break;
            }
            // Example: with the default node height 60 and no edge provider, a row 40 high
            // starting at 0 puts the next row at 100.
            deltaX += rowHeight[j] + offset;
            // Leaves the cursor on the row's first node once the row is placed.
            rc.toFirst();
            if(aborted) break;
        }
    }

    public void runLayout(LayoutGraph graph, NodeList2[] layering,
                          DataProvider weights) {

        // The graph must be stored before initPositions, which reads its providers; positions are
        // released after doLayout, so they exist only while it runs.
        this.graph = graph;
        initPositions(layering);
        doLayout(layering, weights);
        releasePositions();

    }

    protected abstract void doLayout(NodeList2[] layering,
                                     DataProvider weights);

    /**
     * Edges treat the stored x and y as the node's top-left corner, widened by its margins.
     */
    public double getLeftEdge(Node2 n) {
        return graph.getX(n) - getLeftMargin(n);
    }

    public double getRightEdge(Node2 n) {
        return graph.getX(n) + graph.getWidth(n) + getRightMargin(n);
    }

    public double getTopEdge(Node2 n) {
        return graph.getY(n) - getTopMargin(n);
    }

    public double getBottomEdge(Node2 n) {
        return graph.getY(n) + graph.getHeight(n) + getBottomMargin(n);
    }

    public double getOuterWidth(Node2 n) {
        return graph.getWidth(n) + getLeftMargin(n) + getRightMargin(n);
    }

    public double getOuterHeight(Node2 n) {
        return graph.getHeight(n) + getTopMargin(n) + getBottomMargin(n);
    }

    /**
     * A node with any entry in nodeMarks has no margin; otherwise the LEFT_MARGIN_KEY provider
     * gives it, or zero when none is registered. The other three margin methods follow the same
     * rule with their own keys.
     */
    public double getLeftMargin(Node2 n) {
        if (nodeMarks.getObject(n) != null) {
            return 0.0;
        }
        DataProvider prov = graph.getDataProvider(LayoutKeys.LEFT_MARGIN_KEY);
        if (prov != null) {
            return prov.getDouble(n);
        }
        return 0.0;
    }

    public double getRightMargin(Node2 n) {
        if (nodeMarks.getObject(n) != null) {
            return 0.0;
        }
        DataProvider prov = graph.getDataProvider(LayoutKeys.RIGHT_MARGIN_KEY);
        if (prov != null) {
            return prov.getDouble(n);
        }
        return 0.0;
    }

    public double getTopMargin(Node2 n) {
        if (nodeMarks.getObject(n) != null) {
            return 0.0;
        }
        DataProvider prov = graph.getDataProvider(LayoutKeys.TOP_MARGIN_KEY);
        if (prov != null) {
            return prov.getDouble(n);
        }
        return 0.0;
    }

    public double getBottomMargin(Node2 n) {
        if (nodeMarks.getObject(n) != null) {
            return 0.0;
        }
        DataProvider prov = graph.getDataProvider(LayoutKeys.BOTTOM_MARGIN_KEY);
        if (prov != null) {
            return prov.getDouble(n);
        }
        return 0.0;
    }

    /**
     * Extents are half the size plus the margin, so they measure from the node's centre.
     */
    public double getLeftExtent(Node2 n) {
        return graph.getWidth(n) / 2.0 + getLeftMargin(n);
    }

    public double getRightExtent(Node2 n) {
        return graph.getWidth(n) / 2.0 + getRightMargin(n);
    }

    public double getTopExtent(Node2 n) {
        return graph.getHeight(n) / 2.0 + getTopMargin(n);
    }

    public double getBottomExtent(Node2 n) {
        return graph.getHeight(n) / 2.0 + getBottomMargin(n);
    }

    /**
     * Stores for each node the distance to its successor in the same block,
     * including the right margin of the node and the left margin of the successor.
     *
     * @param layering list of blocks
     */
    protected void initPositions(NodeList2[] layering) {
        boolean aborted = LayoutFlags.aborted;
        DataProvider marginR, marginL, nodeDist;
        marginR = graph.getDataProvider(LayoutKeys.RIGHT_MARGIN_KEY);
        marginL = graph.getDataProvider(LayoutKeys.LEFT_MARGIN_KEY);
        nodeDist = graph.getDataProvider(LayoutKeys.NODE_DISTANCE_KEY);
        positions = Factory.nodeMapOf(new double[graph
                .nodeCount()]);
        // Without a node distance provider, SpacingCalculator fills the base distances from node
        // spacing and width; with one, each node's value is copied from it.
        boolean usePatchDist = nodeDist == null;
        if (usePatchDist) {
            SpacingCalculator helper = new SpacingCalculator();
            helper.setSpacing(getNodeSpacing());
            helper.setWidth(getNodeWidth());
            helper.computeDistances(graph, layering, nodeMarks, positions);
        }
        if (!usePatchDist || aborted) {
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                positions.setDouble(nc.node(), nodeDist.getDouble(nc.node()));
                if(aborted) break;
            }
        }

        // Each node except the last of its block adds its own right margin and its successor's
        // left margin to its base distance; the last keeps the base value. Example: base 5, right
        // margin 2 and the next node's left margin 3 give 10.
        for (int i = 0; i < layering.length; i++) {
            NodeCursor suc;
            Node2 predNode, sucNode;
            double dist;
            suc = layering[i].nodes();
            if (suc.ok()) {
                sucNode = suc.node();
                suc.next();
                while (suc.ok()) {
                    predNode = sucNode;
                    sucNode = suc.node();
                    dist = positions.getDouble(predNode);
                    if(aborted) break;
                    if (marginR != null) {
                        dist += marginR.getDouble(predNode);
                    }
                    if (marginL != null) {
                        dist += marginL.getDouble(sucNode);
                    }
                    positions.setDouble(predNode, dist);
                    suc.next();
                    if(aborted) break;
                }
            }
            if(aborted) break;
        }
    }

    /**
     * Valid only between initPositions and releasePositions.
     */
    protected double getPosition(Node2 n) {
        return positions.getDouble(n);
    }

    /**
     * Drops the map so that the next run builds a fresh one.
     */
    protected void releasePositions() {
        positions = null;
    }
}
