/*
 * Formats a count as a parenthesised label with a singular or plural noun.
 */
package com.zendeno.frontend.tracer;

import com.zendeno.frontend.i.a.table.ValueFormatter;

import javax.swing.JTable;

public class TraceCountRenderer extends ValueFormatter {
    @Override
    protected Object transformValue(Object value) {
        Object valueString = super.transformValue(value);
        // Only exactly 1 is singular, so 1 gives "(1 trace)", and 0 or 3 take "traces".
        String noun = ((Number)value).longValue() == 1 ? "trace" : "traces";
        return "(" + valueString + " " + noun + ")";
    }

    @SuppressWarnings("hiding")
    public int measureWidth() {
        // Renders a large sample count on a temporary table to measure a wide cell.
        getTableCellRendererComponent(new JTable(), new Long(99999999), true, false, 0, 0);
        return getPreferredSize().width;
    }
}
