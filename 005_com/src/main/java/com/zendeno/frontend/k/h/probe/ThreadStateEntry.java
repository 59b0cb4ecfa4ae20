/*
 * A legend entry with a fixed label, color and sort priority; IDLE is a shared entry with the
 * waiting color at priority 0.
 */
package com.zendeno.frontend.k.h.probe;

import com.zendeno.core.model.ColorSource;
import com.zendeno.core.model.LegendEntry;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.awt.Color;

public class ThreadStateEntry implements LegendEntry {
    public static final ThreadStateEntry IDLE = new ThreadStateEntry(ProbeMessages.getString("idle.label"), ColorSource.WAITING_COLOR, 0);
    private String label;
    /**
     * Returned as the entry's priority.
     */
    private int order;
    private Color color;

    public ThreadStateEntry(String label, Color color, int order) {
        this.label = label;
        this.order = order;
        this.color = color;
    }

    @Override
    public String getName() {
        return label;
    }

    @Override
    public int getPriority() {
        return order;
    }

    @Override
    public Color getColor2() {
        return color;
    }
}
