/*
 * Table cell renderer that draws a chart item as its name followed by its label in brackets, with
 * the label in the disabled foreground color. For example, an item named Heap with label Used is
 * drawn as "Heap [Used]".
 */
package com.zendeno.frontend.telemetry3;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.settings.telemetry.ChartItem;

import javax.swing.JTable;

public class TelemetryNameRenderer extends HighlightTableCellRenderer
{
    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        StyledLabelBuilder builder = new StyledLabelBuilder();
        // A value that is not a ChartItem leaves the builder empty, so the cell shows no text.
        if (value instanceof ChartItem)
        {
            ChartItem item = (ChartItem) value;
            builder.add(item.getName());
            builder.add(" [" + item.getLabel() + "]", SwingLafUtils.disabledForeground);
        }
        // Old style ranges are cleared before the builder applies the new ones.
        clearStyleRanges();
        builder.configure(this);
    }
}
