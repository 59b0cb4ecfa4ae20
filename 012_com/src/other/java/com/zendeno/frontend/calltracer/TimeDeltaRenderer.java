/*
 * Renders a Long time value as a bold, right-aligned "+ delta" relative to the value the owning
 * table gives for the same row. It also reports a prototype width for column sizing.
 */
package com.zendeno.frontend.calltracer;

import com.app.ui.TableRenderers;
import com.zendeno.frontend.chart.options.TimeUnit;
import com.zendeno.frontend.detail.MetricFormatter;
import com.zendeno.frontend.tables.MeasureUnit;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;

public class TimeDeltaRenderer extends TableRenderers.StyledCellRenderer {
    private Font boldFont;
    private NavigableTreeTable timeline;

    public TimeDeltaRenderer(NavigableTreeTable timeline) {
        super(SwingConstants.RIGHT, false, true);
        this.timeline = timeline;

        // The bold font is derived once from the renderer's initial font and reused for every
        // cell.
        boldFont = getFont().deriveFont(Font.BOLD);
        setHorizontalTextPosition(SwingConstants.LEFT);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The delta is the cell value minus the table's row value. For example, 1500 against a row
        // value of 1000 gives "+ " followed by 500 formatted as time in mixed units.
        long totalTime = timeline.getRowValue(row);
        long timeDelta = ((Long) value).longValue() - totalTime;
        StringBuffer buffer = new StringBuffer("+ ");
        MetricFormatter.appendValue(buffer, timeDelta, MeasureUnit.TIME, TimeUnit.MIXED_UNITS);
        super.getTableCellRendererComponent(table, buffer, isSelected, hasFocus, row, column);
        // Bold is applied after the base call so that it is the font actually shown.
        setFont(boldFont);
        return this;
    }

    public int getPrototypeWidth() {
        setFont(boldFont);
        // The wide sample string, drawn in bold, sets the column width needed for large deltas.
        setText("+ 9999 s 999 ms 999 ms");
        return getPreferredSize().width;
    }
}
