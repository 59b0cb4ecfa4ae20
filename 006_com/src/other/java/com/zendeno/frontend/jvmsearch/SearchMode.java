/*
 * Search strategies for JvmLocator.search: toString returns the label, and NONE makes the search
 * do nothing.
 */
package com.zendeno.frontend.jvmsearch;

public enum SearchMode {
    COMMON_LOCATIONS("Search common locations"),
    LOCAL_HARD_DRIVES("Search local hard drives"),
    NONE("No automatic search");

    private String label;

    SearchMode(String label) {
        this.label = label;
    }

    public String toString() {
        return label;
    }
}
