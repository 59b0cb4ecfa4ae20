/*
 * Choices for which contention states the threshold filter shows; each carries the label that
 * toString returns for display.
 */
package com.zendeno.frontend.monitor2;

import com.zendeno.frontend.filter.FilterItem;

public enum ContentionKind implements FilterItem {

    ALL("Waiting and blocking"),
    WAITING("Waiting only"),
    BLOCKING("Blocking only");

    private String label;

    private ContentionKind(String text) {
        label = text;
    }

    @Override
    public String toString() {
        return label;
    }
}
