package com.welneria.framework.gui;

/**
 * Represents the different choices that can be made in a dialog.
 */
public enum DialogChoice {
    /**
     * toString returns the label, so a component that renders the enum by toString shows "Yes",
     * "No" or "Cancel" rather than the constant name.
     */
    YES("Yes"),
    NO("No"),
    CANCEL("Cancel");

    private String label;

    /**
     * Constructor.
     *
     * @param label label.
     */
    DialogChoice(String label) {
        this.label = label;
    }

    /**
     * Overrides <code>toString()</code>.
     *
     * @return Contained label.
     */
    public String toString() {
        return label;
    }
}
