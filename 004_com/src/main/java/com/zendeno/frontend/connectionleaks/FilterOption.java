/*
 * Filter choice that pairs a label, returned by toString so the option shows as its label, with
 * the integer value the filter matches on.
 */
package com.zendeno.frontend.connectionleaks;

import com.zendeno.frontend.display.base.FilterSettings;

public class FilterOption implements FilterSettings {
    private String label;
    private int value;

    FilterOption(String label, int value) {
        this.label = label;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }
}
