package com.welneria.framework.gui;

/**
 * The answers of a dialog that asks whether to go on; toString returns the button label, so the
 * constants can be shown directly.
 */
public enum ProceedOption {
    PROCEED("Proceed"),
    CANCEL("Cancel");

    private final String label;

    ProceedOption(String label) {
        this.label = label;
    }

    public boolean isProceed() {
        return this == PROCEED;
    }

    @Override
    public String toString() {
        return label;
    }
}
