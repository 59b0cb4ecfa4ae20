/*
 * Lists which value of a snapshot a comparison uses: the value when the snapshot was saved, the
 * maximum, or the value at a bookmark. Each constant has a description for display, which toString
 * also returns, and a lowercase key for text parameters.
 */
package com.zendeno.frontend.comparison3;

import com.zendeno.core.comm.message.ScopeOption;

public enum ValueSelection implements ScopeOption {

    CURRENT("Current value (when snapshot was saved)", "current"),
    MAXIMUM("Maximum value", "maximum"),
    BOOKMARK("Value at bookmark", "bookmark");

    /**
     * A null key gives CURRENT, and a key that matches no constant gives null. Matching is exact
     * and case-sensitive: "maximum" gives MAXIMUM, but "Maximum" gives null.
     */
    public static ValueSelection fromKey(String key) {
        if (key == null) {
            return CURRENT;
        }
        for(ValueSelection constant : values()) {
            if (constant.getKey().equals(key)) {
                return constant;
            }
        }
        return null;
    }


    private String description;
    private String key;


    private ValueSelection(String description, String key) {
        this.description = description;
        this.key = key;
    }

    public String getDescription() {
        return description;
    }

    public String getKey() {
        return key;
    }

    public String toString() {
        return description;
    }
}
