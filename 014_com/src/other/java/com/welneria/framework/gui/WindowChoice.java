/*
 * Three window options whose toString returns a fixed display label, so they can be shown directly
 * in Swing lists or dialogs.
 */
package com.welneria.framework.gui;

public enum WindowChoice {
    NEW_WINDOW("Open a new window"),
    THIS_WINDOW("Use this window"),
    CANCEL("Cancel");
    
    private String label;
    
    private WindowChoice(String label) {
        this.label = label;
    }
    
    @Override
    public String toString() {
        return label;
    }
}
