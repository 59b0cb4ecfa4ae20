/*
 * Table renderer that shows Long cell values as durations scaled to µs, ms or s with truncating
 * integer division, and any other value as an empty cell. For export it passes the header through
 * unchanged and writes the raw value's toString(), not the formatted text.
 */
package com.zendeno.frontend.filter;

import com.shared.framework.gui.CellRenderers;
import com.zendeno.frontend.table.ExportableRenderer;

import java.awt.Component;
import java.util.List;

import javax.swing.JTable;

public class DurationCellRenderer extends CellRenderers.NumberCellRenderer implements ExportableRenderer {
    public DurationCellRenderer() {
        super(4, false, true);
    }

    @Override
    public void addHeader(List<String> headerList, String header) {
        headerList.add(header);
    }

    @Override
    public void addValue(List<String> valueList, Object value) {
        // Exports the unformatted value, e.g. 12000 rather than "12 ms"; a null value would throw
        // here.
        valueList.add(value.toString());
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused,
                                                   int row, int column) {
        String text;
        // Anything that is not a Long, null included, is rendered as empty text.
        if (value instanceof Long) {
            text = formatDuration((Long) value);
        } else {
            text = "";
        }
        return super.getTableCellRendererComponent(table, text, selected, focused, row, column);
    }

    private String formatDuration(long value) {
        String text;
        long absValue = value;
        // Thresholds on the value: below 10,000 it prints as is (9999 → "9999 µs"); below
        // 10,000,000 it is divided by 1000 (12,345 → "12 ms"); otherwise by 1,000,000 (12,345,678
        // → "12 s").
        if (absValue < 10000) {
            text = String.valueOf(value) + " \u00b5s";
        } else if (absValue < 10000000) {
            text = String.valueOf(value / 1000) + " ms";
        } else {
            text = String.valueOf(value / 1000000) + " s";
        }
        return text;
    }
}
