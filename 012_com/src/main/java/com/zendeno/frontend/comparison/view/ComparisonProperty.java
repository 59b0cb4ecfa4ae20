/*
 * A menu entry that keeps the original value object next to the text shown for it.
 */
package com.zendeno.frontend.comparison.view;

import com.zendeno.frontend.detail.MenuEntry;

import javax.swing.Icon;

public class ComparisonProperty extends MenuEntry {

    private Object value;
    
    public ComparisonProperty(String key, Object value) {
        this(key, value, null);
    }
    
    public ComparisonProperty(String key, Object value, Icon icon) {
        // The shown text is taken from value.toString(), so value must not be null.
        super(key, value.toString(), icon);
        this.value = value;
    }
    
    public Object getValue() {
        return value;
    }
}
