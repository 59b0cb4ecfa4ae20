/*
 * Table cell renderer that formats a byte-size value through ValueFormatter, using CallTree.SIZE
 * and automatic memory units, and passes the resulting string to the styled-label superclass for
 * display.
 */
package com.zendeno.frontend.i.f.probeview;

import com.welneria.framework.gui.StyledCellRenderer;
import com.zendeno.frontend.export.ValueFormatter;
import com.zendeno.frontend.d.b.panels.CallTree;
import com.zendeno.chart.options.MemoryUnit;

import javax.swing.JTable;

public class SizeCellRenderer extends StyledCellRenderer
{
    public SizeCellRenderer()
    {
        super(4, false, true);
    }

    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
    {
        StringBuilder buffer = new StringBuilder();
        // The cell value must be a non-null Long, or the cast or unboxing fails.
        ValueFormatter.appendValue(buffer, ((Long) value).longValue(), CallTree.SIZE, MemoryUnit.AUTOMATIC);
        super.customizeStyledLabel(table, buffer.toString(), isSelected, hasFocus, row, col);
    }
}
