/*
 * Enumerates thread states, each with a numeric id, a label and a color from the ColoredItem
 * palette, and serves as both a ThreadStateType and a ColoredItem. fromId searches values() and
 * throws AssertionError for an unknown id.
 */
package com.zendeno.core.model;

import java.awt.Color;

public enum ThreadState implements ThreadStateType, ColoredItem {
    DEAD(1, "Dead", GRAY),
    RUNNABLE(63, "Runnable", GREEN),
    BLOCKED(64, "Blocked", RED),
    WAITING(65, "Waiting", ORANGE),
    NET_IO(66, "Net I/O", CYAN);

    /**
     * Holds every state except DEAD, in an order that differs from declaration: WAITING comes
     * before BLOCKED.
     */
    public static final ThreadState[] activeStates = new ThreadState[] { RUNNABLE, WAITING, BLOCKED, NET_IO };

    private int id;
    private String label;
    private Color color;

    public static ThreadState fromId(int id) {
        for (ThreadState type : values())
            if (type.getId() == id) return type;
        throw new AssertionError("no thread status type with id " + id + " found");
    }

    private ThreadState(int id, String label, Color color) {
        this.id = id;
        this.label = label;
        this.color = color;
    }

    public int getId() {
        return id;
    }

    @Override
    public Color getColor() {
        return color;
    }
    

    /**
     * The index is the declaration position, not the id: BLOCKED has index 2 but id 64.
     */
    @Override
    public int getIndex() {
        return ordinal();
    }

    @Override
    public Color getDisplayColor() {
        return getColor();
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
