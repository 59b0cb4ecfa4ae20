/*
 * Holds one labelled, coloured count for status display. All three values are set at construction
 * and never changed. IDLE is a shared entry with the idle label and colour and a count of zero.
 */
package com.zendeno.frontend.controlobject;

import com.zendeno.core.model.StatusItem;
import com.zendeno.core.model.StatusPalette;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.awt.Color;

public class StatusEntry implements StatusItem {
    public static final StatusEntry IDLE = new StatusEntry(ProbeMessages.getString("idle.label"), StatusPalette.IDLE_COLOR, 0);
    private String label;
    private int count;
    private Color color;

    public StatusEntry(String label, Color color, int count) {
        this.label = label;
        this.count = count;
        this.color = color;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Color getColor() {
        return color;
    }
}
