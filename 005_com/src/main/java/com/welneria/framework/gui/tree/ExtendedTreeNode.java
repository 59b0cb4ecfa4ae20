package com.welneria.framework.gui.tree;

import com.welneria.framework.gui.treemap.NodeMetrics;
import com.welneria.framework.gui.treemap.TreeMapNode;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node that can also be shown in a tree map: it carries the node's tree map data.
 */
public class ExtendedTreeNode extends DefaultMutableTreeNode implements TreeMapNode {
    private NodeMetrics metrics;

    public ExtendedTreeNode() {
    }

    public ExtendedTreeNode(Object userObject) {
        super(userObject);
    }

    /**
     * Created on first use, with size 0 and no depth.
     */
    @Override
    public NodeMetrics getMetrics() {
        if (metrics == null) {
            metrics = new NodeMetrics();
        }
        return metrics;
    }

    /**
     * The node's text; subclasses shorten it for the tree map.
     */
    @Override
    public String getShortName() {
        return String.valueOf(this);
    }

    @Override
    public String getHtmlLabel() {
        return String.valueOf(this);
    }
}
