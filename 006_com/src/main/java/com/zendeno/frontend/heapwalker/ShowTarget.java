/*
 * Two targets for showing something; toString returns each target's label, so lists and combo
 * boxes display that text.
 */
package com.zendeno.frontend.heapwalker;

enum ShowTarget {
    CURRENT("Show in current heap dump"), NEW("Show in new heap dump");

    ShowTarget(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

    private String label;
}
