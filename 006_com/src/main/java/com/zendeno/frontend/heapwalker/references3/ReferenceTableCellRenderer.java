/*
 * Renders label cells in the reference table. TreeNodeBase values get styled text built from their
 * own toString; every other value falls back to the inherited object rendering.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.frontend.tree.objects.ObjectTableCellRenderer;

import javax.swing.JTable;

public class ReferenceTableCellRenderer extends ObjectTableCellRenderer
{
    public ReferenceTableCellRenderer(ReferenceTreePanel panel)
    {
        super(panel);
    }

    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int rowIndex, int colIndex)
    {
        // Any TreeNodeBase goes to the styled-text path, so the inherited object rendering never
        // sees those values.
        if (value instanceof TreeNodeBase)
        {
            TreeNodeBase node = (TreeNodeBase)value;
            StyledLabelUtil.applyStyledText(this, node.toString(), node);
        }
        else
        {
            super.customizeStyledLabel(table, value, isSelected, hasFocus, rowIndex, colIndex);
        }
    }
}
