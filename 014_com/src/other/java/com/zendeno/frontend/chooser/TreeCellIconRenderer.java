/*
 * Sets the icon for each tree node after the base renderer has prepared the cell. Profiling nodes
 * get a package icon, or an array-container icon in arrayMode; array nodes get an array icon;
 * class nodes get a class icon. Any other value keeps the icon the base renderer chose.
 */
package com.zendeno.frontend.chooser;

import com.welneria.framework.gui.quicksearch.BaseTreeRenderer;
import com.zendeno.core.recording.classes.nodes.ArrayNode;
import com.zendeno.core.recording.classes.nodes.ClassNode;
import com.zendeno.core.recording.classes.nodes.ProfilingTreeNode;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.calltree.NodeIcons;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;

public class TreeCellIconRenderer extends BaseTreeRenderer {

    private static final Icon arrayIcon = IconLoader.load("array_16.png");
    private static final Icon arrayContainerIcon = IconLoader.load("array_container_16.png");

    private boolean arrayMode;

    public TreeCellIconRenderer(boolean arrayMode) {
        this.arrayMode = arrayMode;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The base call comes first, so the icon set below replaces whatever it chose.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        // ProfilingTreeNode is tested first, so a value matching it and a later type takes the
        // package or container icon.
        if (value instanceof ProfilingTreeNode) {
            if (arrayMode) {
                setIcon(arrayContainerIcon);
            } else {
                setIcon(NodeIcons.packageIcon);
            }
        } else if (value instanceof ArrayNode) {
            setIcon(arrayIcon);
        } else if (value instanceof ClassNode) {
            setIcon(NodeIcons.classIcon);
        }
        // Returns this one component for every cell, the usual Swing renderer pattern.
        return this;
    }

}
