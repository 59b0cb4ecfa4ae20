/*
 * Filter choices for contention records: waiting and blocking, waiting only, or blocking only,
 * each shown by its label.
 */
package com.zendeno.frontend.lockhistory;

import com.zendeno.frontend.ui.FilterItem;

public enum ContentionMode implements FilterItem {
    ALL("Waiting and blocking"),
    WAITING("Waiting only"),
    BLOCKING("Blocking only");

    private String label;

    private ContentionMode(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
