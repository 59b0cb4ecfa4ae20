/*
 * Number renderer that wraps the formatted count in parentheses with a singular or plural word: 1
 * gives "(1 trace)", 3 gives "(3 traces)".
 */
package com.zendeno.frontend.hiddenelements;

import com.zendeno.frontend.views.toolbar.renderer.NumberRenderer;

import javax.swing.JTable;

public class TraceCountRenderer extends NumberRenderer {
    @Override
    protected Object format (Object value) {
        return "(" + super.format(value) + (((Number)value).longValue() == 1 ? " trace" : " traces") + ")";
    }

    public int getPreferredWidth () {
        // Renders an eight-digit sample into a throwaway table to measure the widest expected
        // cell.
        getTableCellRendererComponent(new JTable(), 99999999L, true, false, 0, 0);
        return getPreferredSize().width;
    }
}
