/*
 * Right-aligned cell renderer that formats Number values as longs through the application's number
 * formatter and shows the EMPTY_VALUE marker as n/a.
 */
package com.zendeno.frontend.i.a.table;

import com.welneria.framework.gui.StyledCellRenderer;
import com.zendeno.frontend.FrontendApplication;

import javax.swing.SwingConstants;

/**
 *  renderer to align number columns to the right
 */
public class ValueFormatter extends StyledCellRenderer {

    public static final Object EMPTY_VALUE = new Object();

    public ValueFormatter() {
        super(SwingConstants.RIGHT, false, true);
    }

    @Override
    protected Object transformValue(Object value) {
        // The marker is compared by identity, so only this exact instance renders as n/a.
        if (value == EMPTY_VALUE) {
            return "n/a";
        } else if (value instanceof Number) {
            // longValue truncates fractions, so 2.9 is shown as 2.
            return FrontendApplication.formatNumber(((Number) value).longValue());
        }

        return super.transformValue(value);
    }
}
