/*
 * Draws a package tree node as styled text taken from its label, with the package icon.
 */
package com.zendeno.frontend.filter.tree;

import com.welneria.framework.gui.quicksearch.SearchTreeCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import javax.swing.JTree;

public class PackageTreeRenderer extends SearchTreeCellRenderer {
    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Clears the style ranges left from the previous node before the new styled text is
        // applied.
        clearStyleRanges();
        PackageNode node = (PackageNode) value;
        StyledLabelBuilder.setStyledText(this, node.getLabel());
        // PackageNode returns the same package icon for every state, so the leaf icon serves all
        // nodes.
        setIcon(node.getLeafIcon());
    }
}
