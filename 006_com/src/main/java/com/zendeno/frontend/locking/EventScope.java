package com.zendeno.frontend.locking;

import java.awt.Color;

/**
 * Scopes in which the events of the locking history can be navigated: ALL steps through every
 * recorded event, INTEREST only through the events that touch the marked nodes of interest.
 */
public enum EventScope {
    ALL(512, "", "No events have been recorded", "Event", new Color(0, 0, 200)),
    INTEREST(640, " in the events of interest", "no nodes of interest have been marked",
            "Event involving nodes of interest", new Color(200, 0, 0));

    private final int modifiers;
    private final String labelSuffix;
    private final String label;
    private final String displayName;
    private final Color color;

    EventScope(int modifiers, String labelSuffix, String label, String displayName, Color color) {
        this.modifiers = modifiers;
        this.labelSuffix = labelSuffix;
        this.label = label;
        this.displayName = displayName;
        this.color = color;
    }

    /**
     * Key modifiers of the navigation shortcuts: Alt for ALL, Ctrl+Alt for INTEREST.
     */
    public int getModifiers() {
        return modifiers;
    }

    /**
     * Appended to the names of the navigation actions.
     */
    public String getLabelSuffix() {
        return labelSuffix;
    }

    /**
     * Shown in the count label when the scope holds no events.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Legend text of the scope's event markers.
     */
    public String getDisplayName() {
        return displayName;
    }

    public Color getColor() {
        return color;
    }
}
