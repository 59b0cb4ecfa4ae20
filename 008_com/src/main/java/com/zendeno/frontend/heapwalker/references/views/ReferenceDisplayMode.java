/*
 * Two display choices for a reference view, each carrying a readable label that toString returns
 * in place of the constant name.
 */
package com.zendeno.frontend.heapwalker.references.views;

public enum ReferenceDisplayMode {

    SHOW_REFERENCED("Show counts and sizes of referenced objects"), SHOW_HOLDERS(
            "Show counts and sizes of reference holders");

    private String label;

    private ReferenceDisplayMode(final String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
