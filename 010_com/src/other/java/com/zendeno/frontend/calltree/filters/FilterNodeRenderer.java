/*
 * Draws each NodeFilter in a list as the icon and styled label of its hidden call tree node.
 */
package com.zendeno.frontend.calltree.filters;

import com.welneria.framework.gui.search.StyledCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.ui.tree.CallTreeNode;

import javax.swing.JList;

public class FilterNodeRenderer extends StyledCellRenderer {
    @Override
    protected void customizeStyledLabel(JList list, Object o, int i, boolean b, boolean b1) {
        // Style ranges left from the previous cell are cleared first, since one renderer instance
        // paints every row.
        clearStyleRanges();
        CallTreeNode treeNode = ((NodeFilter) o).getNode();
        setIcon(treeNode.getIcon());
        StyledLabelBuilder.setStyledText(this, treeNode.getLabel());
    }
}
