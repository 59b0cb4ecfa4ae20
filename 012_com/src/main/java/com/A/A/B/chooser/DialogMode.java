/*
 * Modes of the chooser dialog, each carrying the label that toString returns for titles and the OK
 * button.
 */
package com.A.A.B.chooser;

public enum DialogMode {
    SHOW("OK"),
    OPEN("Open"),
    SAVE("Save");

    private String label;

    private DialogMode(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
