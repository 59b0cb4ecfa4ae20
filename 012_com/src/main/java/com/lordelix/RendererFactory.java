/*
 * Supplies the component that paints one tree cell, given the node's state.
 */
package com.lordelix;

import java.awt.Component;

public interface RendererFactory {
    public abstract Component getRendererComponent(TreeTable2 treeTable, Object value, boolean isSelected, boolean isExpanded, boolean isLeaf, int rowIndex, boolean hasFocus);
}
