package com.welneria.framework.gui.treemap;

import javax.swing.tree.TreeNode;

/**
 * A node shown by a {@link TreeMapComponent}. The tree map uses the same nodes as the tree beside
 * it; each node's area is proportional to the size in its metrics.
 */
public interface TreeMapNode extends TreeNode {

    /**
     * The nodes from the root down to this node.
     */
    TreeNode[] getPath();

    /**
     * The tree map data of the node: its size (the weight of its area) and its depth.
     */
    NodeMetrics getMetrics();

    /**
     * The text written into the node's rectangle.
     */
    String getShortName();

    /**
     * The tool tip of the node's rectangle (HTML).
     */
    String getHtmlLabel();
}
