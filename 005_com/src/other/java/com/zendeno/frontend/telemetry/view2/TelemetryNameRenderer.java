/*
 * Draws a telemetry item as its name followed by its bracketed label in the theme's separator
 * colour.
 */
package com.zendeno.frontend.telemetry.view2;

import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.telemetry.TelemetryItem;

import javax.swing.JTable;

public class TelemetryNameRenderer extends SearchCellRenderer {

    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        StyledLabelBuilder builder = new StyledLabelBuilder();
        if (value instanceof TelemetryItem) {
            TelemetryItem task = (TelemetryItem) value;
            builder.add(task.getName());
            // For example, a name of "Heap" with a label of "chart" renders as "Heap [chart]".
            builder.add(" [" + task.getLabel() + "]", ThemeColors.separatorColor);
        }
        // Ranges are cleared before configuring, so styling from a previously rendered cell does
        // not carry over. A value that is not a TelemetryItem renders empty.
        clearStyleRanges();
        builder.configure(this);
    }


}
