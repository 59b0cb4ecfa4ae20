/*
 * Renders the class selection tree. The base highlight renderer does its work first, then the icon
 * is replaced according to the node's type. Types are checked in the order PathNode, MethodNode,
 * ClassNode, PackageNode, and the first match wins.
 */
package com.zendeno.frontend.classtree;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.cells.HighlightTreeCellRenderer;
import com.zendeno.core.comm.calltree.ClassNode;
import com.zendeno.core.comm.calltree.MethodNode;
import com.zendeno.core.comm.calltree.PackageNode;
import com.zendeno.core.comm.calltree.PathNode;
import com.zendeno.frontend.detail.tree.NodeStats;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;

public class SelectionTreeCellRenderer
        extends HighlightTreeCellRenderer {
    private final static Icon arrayIcon =
            FrontendUtil.loadImage("array_16.png");
    private final static Icon arrayContainerIcon =
            FrontendUtil.loadImage("array_container_16.png");

    public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                  boolean sel, boolean expanded, boolean leaf, int row,
                                                  boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        // A node of any other type keeps whatever icon the base renderer set; the one component is
        // returned for every cell, as Swing reuses a renderer for painting each cell.
        if (value instanceof PathNode) {
            setIcon(NodeStats.pathIcon);
        } else if (value instanceof MethodNode) {
            setIcon(NodeStats.methodIcon);
        } else if (value instanceof ClassNode) {
            setIcon(arrayIcon);
        } else if (value instanceof PackageNode) {
            setIcon(arrayContainerIcon);
        }

        return this;
    }
}
