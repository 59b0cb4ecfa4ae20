/*
 * The answers offered when confirming the overhead hot spots; toString gives each button's label.
 */
package com.zendeno.frontend.tools;

enum OverheadChoice {
    ADD("Add Methods"),
    DISCARD("Discard Methods"),
    CANCEL("Cancel");
    private String label;

    OverheadChoice(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
