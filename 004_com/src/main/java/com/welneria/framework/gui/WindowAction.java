/*
 * Three window choices whose labels are looked up through Messages once, at enum initialization;
 * toString returns the label.
 */
package com.welneria.framework.gui;

public enum WindowAction {

    NEW_WINDOW(Messages.getString("new.window.action")),
    THIS_WINDOW(Messages.getString("use.this.window.action")),
    CANCEL(Messages.getString("cancel.action"));

    private String displayName;

    WindowAction(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
