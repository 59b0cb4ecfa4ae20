/*
 * Lists the two modes of the method dialog's radio group; toString returns each mode's display
 * label.
 */
package com.zendeno.frontend.config.intercept.methods;

enum SelectionMode {

    ALL("All methods"),
    SINGLE("Select a single method:");

    private String label;

    SelectionMode(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
