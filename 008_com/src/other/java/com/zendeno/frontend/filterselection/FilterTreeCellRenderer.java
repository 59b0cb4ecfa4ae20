/*
 * Draws each FilterTreeNode as styled text from its label with count, so the bold count markup in
 * that label is applied, and sets the node's closed icon every time.
 */
package com.zendeno.frontend.filterselection;

import com.sylanex.ui.widgets.tree.ShapeBase;
import com.jidesoft.swing.StyledLabelBuilder;

import javax.swing.JTree;

public class FilterTreeCellRenderer extends ShapeBase
{
    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int index, boolean hasFocus)
    {
        clearStyleRanges();
        FilterTreeNode node = (FilterTreeNode) value;
        StyledLabelBuilder.setStyledText(this, node.getLabelWithCount());
        setIcon(node.getClosedIcon());
    }
}
