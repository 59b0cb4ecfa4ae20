/*
 * Renders each call tree row with the base annotation label and, for profile nodes, swaps in a bar
 * icon scaled to that node.
 */
package com.zendeno.frontend.calltree.node;

import com.zendeno.frontend.detail.tree.AnnotationCellRenderer;

import java.awt.Component;

import javax.swing.JTree;

/**
 * Cell renderer for bars and labels in panel trees.
 */
public class NodeCellRenderer extends AnnotationCellRenderer {

    private NodeBarIcon barIcon;

    public NodeCellRenderer(ProfileTreePanel panel) {
        barIcon = new NodeBarIcon(panel);
    }


    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                                                  boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        if (value instanceof ProfileNode) {
            ProfileNode node = (ProfileNode) value;
            // One icon instance is shared by all rows, so its owner is reset on every call before
            // it is painted.
            barIcon.setOwner(node);
            setIcon(barIcon);
        }

        return this;
    }
}
