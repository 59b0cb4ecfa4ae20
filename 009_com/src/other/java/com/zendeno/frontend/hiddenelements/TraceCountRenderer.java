/*
 * Number renderer that wraps a count in parentheses with a "trace" suffix and can measure its
 * widest expected width.
 */
package com.zendeno.frontend.hiddenelements;

import com.zendeno.frontend.views.common.renderers.AbstractNumberRenderer;

import javax.swing.JTable;

public class TraceCountRenderer extends AbstractNumberRenderer {

    @Override
    protected Object formatValue(Object value) {
        // Only a value of exactly 1 takes the singular; every other value, including 0, takes the
        // plural.
        return "(" + super.formatValue(value) + (((Number) value).longValue() == 1L ? " trace" : " traces") + ")";
    }

    public int measureWidth() {
        getTableCellRendererComponent(new JTable(), 99999999L, true, false, 0, 0);
        return getPreferredSize().width;
    }
}
