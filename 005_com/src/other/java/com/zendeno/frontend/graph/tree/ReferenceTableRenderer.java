/*
 * Table cell renderer that draws TextLeafNode values as their styled text, passing the node along,
 * and leaves every other value to the object table renderer.
 */
package com.zendeno.frontend.graph.tree;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.frontend.heapwalker.tree.ObjectTableCellRenderer;

import javax.swing.JTable;

public class ReferenceTableRenderer extends ObjectTableCellRenderer {

    public ReferenceTableRenderer(AbstractReferenceView view) {
        super(view);
    }

    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        if (value instanceof TextLeafNode) {
            TextLeafNode node = (TextLeafNode) value;
            StyledLabelUtil.setStyledText(this, node.toString(), node);
        } else {
            super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
        }
    }

}
