/*
 * Lists the automatic JVM search choices; each constant's toString returns its label for display,
 * such as in a chooser.
 */
package com.zendeno.frontend.jvmsearch;

public enum SearchMode {
    COMMON_LOCATIONS("Search common locations"), LOCAL_HARD_DRIVES("Search local hard drives"),
    NONE("No automatic search");

    private String description;

    private SearchMode(String description) {
        this.description = description;
    }

    public String toString() {
        return description;
    }
}
