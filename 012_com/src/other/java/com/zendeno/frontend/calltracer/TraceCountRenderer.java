/*
 * Wraps the base number formatting as "(N trace)" when the count is exactly 1 and "(N traces)"
 * otherwise. The preferred width is measured from rendering 99999999.
 */
package com.zendeno.frontend.calltracer;

import com.zendeno.frontend.tables.NumberCellRenderer;

import javax.swing.JTable;

public class TraceCountRenderer extends NumberCellRenderer {
    protected Object convertValue(Object value) {
        return "(" + super.convertValue(value)
                + (((Number) value).longValue() == 1 ? " trace" : " traces") + ")";
    }

    public int getPrototypeWidth() {
        getTableCellRendererComponent(new JTable(), new Long(99999999), true, false, 0, 0);
        return getPreferredSize().width;
    }
}
