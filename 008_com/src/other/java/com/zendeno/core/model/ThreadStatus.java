/*
 * Defines thread states, each with a numeric wire id, display name and color, used as legend
 * entries. fromId maps a wire id back to its constant by scanning every value.
 */
package com.zendeno.core.model;

import java.awt.Color;

public enum ThreadStatus implements ColorPalette, LegendEntry {

    DEAD(1, "Dead", GRAY),
    RUNNABLE(63, "Runnable", GREEN_YELLOW),
    BLOCKED(64, "Blocked", RED),
    WAITING(65, "Waiting", ORANGE_BLUE),
    NET_IO(66, "Net I/O", CYAN);

    /**
     * Leaves out DEAD and lists runnable, waiting, blocked, net I/O, an order that differs from
     * the declaration order.
     */
    public static final ThreadStatus[] displayedStatuses = new ThreadStatus[] { RUNNABLE, WAITING, BLOCKED, NET_IO };

    public static ThreadStatus fromId(int id) {
        for (ThreadStatus status : values()) {
            if (status.getId() == id)
                return status;
        }
        // An id that matches no constant, such as 2, throws AssertionError rather than returning
        // null.
        throw new AssertionError("no thread status type with id " + id + " found");
    }

    private int id;
    private String name;

    private Color color;

    ThreadStatus(int id, String name, Color color) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    public int getId() {
        return id;
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public int getOrdinal() {
        return ordinal();
    }

    @Override
    public Color getOutlineColor() {
        // The outline reuses the fill color.
        return getColor();
    }

    @Override
    public String getLabel() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
