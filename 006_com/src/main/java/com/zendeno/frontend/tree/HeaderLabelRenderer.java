/*
 * Label renderer that shows plain styled text, clearing style ranges, while the owning view's
 * isPlainHeader is true, and otherwise styles like its base.
 */
package com.zendeno.frontend.tree;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import javax.swing.JTable;

class HeaderLabelRenderer extends HighlightTableCellRenderer
{
    final AbstractSortableTreeTable owner;

    HeaderLabelRenderer(AbstractSortableTreeTable owner)
    {
        this.owner = owner;
    }

    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // Checked per cell, so a change shows on the next repaint; value must be non-null on this
        // path.
        if (owner.isPlainHeader())
        {
            clearStyleRanges();
            StyledLabelBuilder.setStyledText(this, value.toString());
        }
        else
        {
            super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
        }
    }
}
