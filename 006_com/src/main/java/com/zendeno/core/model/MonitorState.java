/*
 * Enumerates the two monitor states. Each has a numeric wire code, a display label returned by
 * toString, and a color taken from Bookmark.
 */
package com.zendeno.core.model;

import java.awt.Color;

public enum MonitorState implements ColoredItem {
    BLOCKED(1, "Blocked", Bookmark.snapshotColor),
    WAITING(2, "Waiting", Bookmark.heapDumpColor);

    private int code;
    private String label;
    private Color color;

    public static MonitorState fromCode(int code) {
        for (MonitorState item : values()) {
            if (item.getCode() == code)
                return item;
        }
        // Any unrecognized code, including 0, falls back to WAITING instead of failing.
        return WAITING;
    }

    private MonitorState(int code, String label, Color color) {
        this.code = code;
        this.label = label;
        this.color = color;
    }

    public int getCode() {
        return code;
    }

    public Color getColor() {
        return color;
    }

    public String toString() {
        return label;
    }
}
