/*
 * Renders a row's timestamp as a bold, right-aligned offset from a base time that the owning
 * MethodTreeTable supplies for that row. Each cell subtracts the base from the cell's Long, puts
 * "+ " in front, and formats the difference as a time in mixed units. measureWidth lays out a wide
 * sample string in the bold font, so a column can be sized to fit the longest expected offset.
 */
package com.zendeno.frontend.tracer;

import com.welneria.framework.gui.StyledCellRenderer;
import com.zendeno.chart.options.TimeUnit2;
import com.zendeno.frontend.export.ValueFormatter;
import com.zendeno.frontend.d.b.panels.CallTree;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;

public class DeltaTimeRenderer extends StyledCellRenderer {
    /**
     * Derived once in the constructor and reused for every cell and for measuring, so both use the
     * same metrics.
     */
    private Font boldFont;

    private MethodTreeTable tracer;

    public DeltaTimeRenderer(MethodTreeTable tracer) {
        super(SwingConstants.RIGHT, false, true);

        this.tracer = tracer;

        boldFont = getFont().deriveFont(Font.BOLD);
        // Puts any icon to the right of the text, which suits right-aligned numbers.
        setHorizontalTextPosition(SwingConstants.LEFT);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        // The base depends on the row, so the same stamp can show different offsets in different
        // rows.
        final long baseItemStamp = tracer.getRelativeInvocationBase(row);
        // The cell value must be a Long. For example, a stamp of 1500 against a base of 1000 gives
        // a delta of 500, which is then formatted.
        final long delta = (Long)value - baseItemStamp;
        final StringBuilder text = new StringBuilder();
        text.append("+ ");
        ValueFormatter.appendValue(text, delta, CallTree.TIME, TimeUnit2.MIXED_UNITS);
        super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
        // Set after the super call so the bold font applies whatever the super call configured.
        setFont(boldFont);
        return this;
    }

    @SuppressWarnings("hiding")
    public int measureWidth() {
        setFont(boldFont);
        // Sample with many units and digits, to measure a wide rendering of an offset.
        setText("+ 9999 s 999 ms 999 ms");
        return getPreferredSize().width;
    }
}
