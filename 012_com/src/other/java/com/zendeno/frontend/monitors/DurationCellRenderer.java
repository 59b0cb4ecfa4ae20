/*
 * Right-aligned table cell renderer that shows Long values as durations with a unit, and adds raw
 * text or toString output to export lists.
 */
package com.zendeno.frontend.monitors;

import com.app.ui.TableRenderers;
import com.zendeno.frontend.ui.common.table.CellTextExporter;

import java.awt.Component;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingConstants;

public class DurationCellRenderer extends TableRenderers.StyledCellRenderer implements CellTextExporter {

    public DurationCellRenderer() {
        super(SwingConstants.RIGHT, false, true);
    }

    public void addText(List<String> out, String text) {
        out.add(text);
    }

    public void addObjectText(List<String> out, Object object) {
        out.add(object.toString());
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        String text;
        // Any value that is not a Long, null included, renders as an empty cell.
        if (value instanceof Long) {
            text = formatDuration(((Long)value).longValue());
        } else {
            text = "";
        }
        return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
    }

    /**
     * Picks the unit by size, using integer division: 9999 gives "9999 µs", 10000 gives "10 ms",
     * 9999999 gives "9999 ms" and 10000000 gives "10 s". Negative values stay in µs.
     */
    private String formatDuration(long value) {
        if (value < 10000) {
            return String.valueOf(value) + " \u00b5s";
        }
        if (value < 10000000) {
            return String.valueOf(value / 1000L) + " ms";
        }
        return String.valueOf(value / 1000000L) + " s";
    }

}
