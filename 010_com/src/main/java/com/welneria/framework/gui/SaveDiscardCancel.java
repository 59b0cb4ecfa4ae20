/*
 * Three answers to a save prompt; labels come from Messages once at enum initialization and
 * toString returns them for display.
 */
package com.welneria.framework.gui;

public enum SaveDiscardCancel {
    SAVE(Messages.getString("save.action")),
    DISCARD(Messages.getString("discard.action")),
    CANCEL(Messages.getString("cancel.action"));

    private final String label;

    SaveDiscardCancel(String label) {
        this.label = label;
    }

    public boolean isSave() {
        return this == SAVE;
    }

    @Override
    public String toString() {
        return label;
    }
}
