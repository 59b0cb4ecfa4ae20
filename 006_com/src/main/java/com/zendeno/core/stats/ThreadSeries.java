/*
 * Thread-state series: the total plus runnable, blocked, net I/O and waiting counts, each with
 * label, key, colour and id. Declaration order differs from id order: WAITING is listed last with
 * id 3, BLOCKED has 4 and NETIO 5.
 */
package com.zendeno.core.stats;

import com.zendeno.core.model.ColoredItem;

import java.awt.Color;

enum ThreadSeries implements Series {

    /**
     * TOTAL is drawn in black, and the other series use ColoredItem colours.
     */
    TOTAL        ( "Total number of threads", "total", Color.black, 1),
    RUNNABLE       ( "Runnable threads", "runnable", ColoredItem.GREEN, 2),
    BLOCKED  ( "Blocked threads", "waiting", ColoredItem.RED, 4),
    NETIO         ( "Threads in Net I/O", "netio", ColoredItem.CYAN, 5),
    WAITING         ( "Waiting threads", "waiting", ColoredItem.ORANGE, 3);

    private String description;
    private String key;
    private Color color;
    private Integer id;

    ThreadSeries(String description, String key, Color color, Integer id) {
        this.description = description;
        this.key = key;
        this.color = color;
        this.id = id;
    }

    @Override
    public String toString() {
        return description;
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Integer getId() {
        return id;
    }
}
