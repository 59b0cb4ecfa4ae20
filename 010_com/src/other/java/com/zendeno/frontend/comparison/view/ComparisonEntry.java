/*
 * Table row that keeps an arbitrary comparison value as it is, while handing its string form to
 * the parent; a null value gives null text rather than "null".
 */
package com.zendeno.frontend.comparison.view;

import com.zendeno.frontend.export.Row2;

import javax.swing.Icon;

public class ComparisonEntry extends Row2 {

    private Object value;

    public ComparisonEntry(String name, String tooltip, Object value, String formattedValue, Icon icon) {
        super(name, tooltip, value == null ? null : value.toString(), formattedValue, icon);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

}
