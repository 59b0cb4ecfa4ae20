package com.zendeno.frontend.d.b.g.selection;

import com.welneria.framework.gui.quicksearch.HighlightTreeCellRenderer;
import com.zendeno.core.comm.response.tree.ClassNode;
import com.zendeno.core.comm.response.tree.ComponentNode;
import com.zendeno.core.comm.response.tree.PackageNode;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.tree.TreeIcons;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;

/**
 * This Highlight TreeNode renderer displays an icon in addition to
 * the highlighted text that clarifies the type of nodes that
 * are displayed.
 *
 */
public class TreeCellIconRenderer extends HighlightTreeCellRenderer {

    // cached icons
    private static final Icon arrayIcon = FrontendUtil.loadImage("array_16.png");
    /**
     * Icons are loaded once and shared by all renderer instances.
     */
    private static final Icon arrayContainerIcon = FrontendUtil.loadImage("array_container_16.png");

    private boolean arrayMode;

    public TreeCellIconRenderer(boolean arrayMode) {
        this.arrayMode = arrayMode;
    }

    /**
     * Returns the component to be used for rendering the tree nodes text.
     * Additionally an icon is assigned to the component.
     *
     * @see javax.swing.tree.TreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
     */
    @Override
    public Component getTreeCellRendererComponent(JTree otree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The super call sets up the highlighted text first, and the icon set below overrides its
        // default.
        super.getTreeCellRendererComponent(otree, value, selected, expanded, leaf, row, hasFocus);
        // PackageNode is checked before ComponentNode and ClassNode, so a node matching several
        // types gets the package icon. In array mode, package nodes show the array container icon.
        if (value instanceof PackageNode) {
            if (arrayMode) {
                setIcon(arrayContainerIcon);
            } else {
                setIcon(TreeIcons.callPackageIcon);
            }
        } else if (value instanceof ComponentNode) {
            //assign the array icon for the arraysTree nodes
            setIcon(arrayIcon);
        } else if(value instanceof ClassNode) {
            // Node types matching none of these checks keep the icon set by the super call.
            setIcon(TreeIcons.callClassIcon);
        }
        return this;
    }
}
