/*
 * Two answers to a save prompt, Save or Discard, whose localized labels are looked up once and
 * returned by toString.
 */
package com.welneria.framework.gui;

public enum SaveOrDiscard {
    SAVE(Messages.getString("save.action")),
    DISCARD(Messages.getString("discard.action"));

    private final String label;

    SaveOrDiscard(String label) {
        this.label = label;
    }

    /** True for Save, false for Discard. */
    public boolean isSave() {
        return this == SAVE;
    }

    @Override
    public String toString() {
        return label;
    }
}
