/*
 * Renders table cells as right-aligned, human-readable sizes, formatting non-null values with the
 * SIZE scope and an automatic unit before the styled base label draws them.
 */
package com.zendeno.frontend.views.probes.base;

import com.welneria.framework.gui.StyledRenderers;
import com.zendeno.settings.option.SizeUnit;
import com.zendeno.frontend.data.view.ValueFormatter;
import com.zendeno.frontend.data.view.tree.TreeScope;

import javax.swing.JTable;
import javax.swing.SwingConstants;

public class SizeCellRenderer extends StyledRenderers.AlignedRenderer
{
    public SizeCellRenderer()
    {
        super(SwingConstants.RIGHT, false, true);
    }

    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // Null values pass to the base renderer unchanged; any non-null value must be a Long,
        // otherwise the cast throws.
        if (value != null) {
            StringBuilder builder = new StringBuilder();
            ValueFormatter.appendValue(builder, (Long) value, TreeScope.SIZE, SizeUnit.AUTOMATIC);
            value = builder.toString();
        }
        super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
    }    
}
