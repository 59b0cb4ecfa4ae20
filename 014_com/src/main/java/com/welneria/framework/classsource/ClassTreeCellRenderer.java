/*
 * Renders class-tree rows with one of two configurable icons, chosen by the node's directory flag,
 * after the base renderer has prepared the row.
 */
package com.welneria.framework.classsource;

import com.welneria.framework.gui.quicksearch.BaseTreeRenderer;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;

@SuppressWarnings("serial")
public class ClassTreeCellRenderer extends BaseTreeRenderer {
    private Icon trueIcon, falseIcon;
    
    public void setTrueIcon(Icon icon) {
        trueIcon = icon;
    }
    public void setFalseIcon(Icon icon) {
        falseIcon = icon;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
            int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        // Every value in the tree must be a ClassTreeNode, or this cast throws.
        ClassTreeNode node = (ClassTreeNode)value;
        // An icon that was never set is applied as null, so the row shows no icon.
        if (node.isDirectory())
            setIcon(trueIcon);
        else
            setIcon(falseIcon);
        return this;
    }
}
