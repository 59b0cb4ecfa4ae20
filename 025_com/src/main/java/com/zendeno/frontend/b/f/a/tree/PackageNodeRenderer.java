/*
 * Renders each package row as styled text from PackageNode.getText() with its icon, clearing the
 * style ranges left from the previous row first; each value must be a PackageNode.
 */
package com.zendeno.frontend.b.f.a.tree;

import com.jidesoft.tree.StyledTreeCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import javax.swing.JTree;

public class PackageNodeRenderer extends StyledTreeCellRenderer
{

    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean isSelected, boolean isExpanded, boolean isLeaf, int row, boolean hasFocus) {
        clearStyleRanges();
        PackageNode node = (PackageNode)value;
        StyledLabelBuilder.setStyledText(this, node.getText());
        setIcon(node.getIcon());
    }
    
}
