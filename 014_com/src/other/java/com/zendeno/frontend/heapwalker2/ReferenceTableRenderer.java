/*
 * Draws status nodes as styled text from their toString, with the node itself as the label source;
 * every other value gets the inherited rendering.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.frontend.j.c.e.f.g.objects.ObjectTableCellRenderer;

import javax.swing.JTable;

public class ReferenceTableRenderer extends ObjectTableCellRenderer {

    public ReferenceTableRenderer(AbstractReferenceView view) {
        super(view);
    }

    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean cellHasFocus, int row, int column) {
        if (value instanceof StatusNode) {
            StatusNode node = (StatusNode) value;
            StyledLabelUtil.setStyledText(this, node.toString(), node);
        } else  {
            super.customizeStyledLabel(table, value, isSelected, cellHasFocus, row, column);
        }
    }
}
