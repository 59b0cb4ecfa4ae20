/*
 * Right-aligned table cell renderer that shows Long durations in microseconds, scaled to µs, ms or
 * s. Any other value is drawn blank, and export values are collected as plain strings.
 */
package com.zendeno.frontend.ui;

import com.welneria.framework.gui.StyledCellRenderer;
import com.zendeno.frontend.table.ValueCollector;

import java.awt.Component;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingConstants;

public class TimeCellRenderer extends StyledCellRenderer implements ValueCollector
{
    public TimeCellRenderer()
    {
        super(SwingConstants.RIGHT, false, true);
    }

    public void addString(List exportStrings, String value)
    {
        exportStrings.add(value);
    }

    public void addValue(List exportStrings, Object o)
    {
        // The value must be non-null, since toString is called on it directly.
        exportStrings.add(o.toString());
    }

    public Component getTableCellRendererComponent(JTable table,
            Object value, boolean selected, boolean focused, int row, int column)
    {
        String text;
        if (value instanceof Long)
        {
            long duration = ((Long)value).longValue();
            text = formatDuration(duration);
        }
        else text = "";

        return super.getTableCellRendererComponent(table, text, selected, focused, row, column);
    }

    private String formatDuration(long duration)
    {
        // Integer division truncates: 9999 gives 9999 µs, 10000 gives 10 ms, 9999999 gives 9999 ms
        // and 10000000 gives 10 s.
        if (duration < 10000) return String.valueOf(duration) + " \u00B5s";
        if (duration < 10000000) return String.valueOf(duration / 1000) + " ms";
        return String.valueOf(duration / 1000000) + " s";
    }
}
