package com.welneria.framework.gui;

/**
 * Enum to represent choices for a 3-way confirmation.
 */
public enum ConfirmChoice2 {
    /**
     * Labels are looked up once, when the enum class is initialized, so a later locale change does
     * not alter them.
     */
    YES(Messages2.getString("yes.action")),
    NO(Messages2.getString("no.action")),
    CANCEL(Messages2.getString("cancel.action"));

    private final String label;

    ConfirmChoice2(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
