package com.welneria.framework.gui.tree;

import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * The label renderer the trees start from: subclasses call getTreeCellRendererComponent for the
 * node's text and selection colours, then set the icon of their node type.
 */
public class BaseTreeCellRenderer extends DefaultTreeCellRenderer {
}
