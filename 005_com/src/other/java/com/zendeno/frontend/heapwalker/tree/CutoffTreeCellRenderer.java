/*
 * Renders tree leaves whose user object is styled text, always with the same cutoff icon.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.StyledTreeCellRenderer;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.graph.tree.TextLeafNode;

import javax.swing.Icon;
import javax.swing.JTree;

public class CutoffTreeCellRenderer extends StyledTreeCellRenderer {
    public static final Icon icon = Dialogs.loadIcon("cutoff_16.png");

    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Style ranges are cleared first because one renderer draws every cell and would otherwise
        // keep the previous node's styling. The casts assume a TextLeafNode holding a String.
        clearStyleRanges();
        TextLeafNode node = (TextLeafNode)value;
        StyledLabelUtil.applyStyledTextForNode(this, (String)node.getUserObject(), node);
        setIcon(icon);
    }
}
