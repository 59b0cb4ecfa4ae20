package com.welneria.framework.gui;

/**
 * The buttons of a choice dialog; the chosen constant is returned. YES, OK and PROCEED accept the
 * dialog, NO, CANCEL and DISCARD do not.
 */
public enum DialogOption {
    YES(Messages.getString("yes.action")),
    NO(Messages.getString("no.action")),
    OK(Messages.getString("ok.action")),
    CANCEL(Messages.getString("cancel.action")),
    PROCEED(Messages.getString("proceed.action")),
    DISCARD(Messages.getString("discard.action"));

    private final String label;

    DialogOption(String label) {
        this.label = label;
    }

    public boolean isYes() {
        return this == YES;
    }

    public boolean isOk() {
        return this == OK;
    }

    /** @return true for the options that accept the dialog: YES, OK and PROCEED. */
    public boolean isAccepted() {
        return this == YES || this == OK || this == PROCEED;
    }

    public boolean isConfirmed() {
        return isAccepted();
    }

    public boolean isAffirmative() {
        return isAccepted();
    }

    /**
     * Choice dialogs offer the accepting or discarding option first and NO or CANCEL second, so
     * every other option is a first option.
     */
    public boolean isFirstOption() {
        return this != NO && this != CANCEL;
    }

    @Override
    public String toString() {
        return label;
    }
}
