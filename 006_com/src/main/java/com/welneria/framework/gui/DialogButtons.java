package com.welneria.framework.gui;

/**
 * The answers of a yes-or-no question dialog.
 */
public enum DialogButtons {
    YES("Yes"),
    NO("No");

    private final String label;

    DialogButtons(String label) {
        this.label = label;
    }

    /**
     * Whether the question was answered with yes.
     */
    public boolean isConfirmed() {
        return this == YES;
    }

    public boolean isAccepted() {
        return isConfirmed();
    }

    public boolean isPositive() {
        return isConfirmed();
    }

    public boolean isYes() {
        return isConfirmed();
    }

    @Override
    public String toString() {
        return label;
    }
}
