/*
 * Describes one named display state as a label, a colour and an integer index, with a shared IDLE
 * instance at index 0 that uses the idle colour. Each value is fixed by the constructor and
 * returned unchanged.
 */
package com.zendeno.frontend.views.probes.base;

import com.zendeno.core.probes.StateColors;
import com.zendeno.core.probes.StateDescriptor;

import java.awt.Color;

public class ViewState implements StateDescriptor
{
    /**
     * Shared idle state at index 0; other states pick their own indices.
     */
    public static final ViewState IDLE = new ViewState("Idle", StateColors.IDLE_COLOR, 0);

    private String label;
    private int index;
    private Color color;

    public ViewState(String label, Color color, int index)
    {
        this.label = label;
        this.index = index;
        this.color = color;
    }

    @Override
    public String getLabel()
    {
        return label;
    }

    @Override
    public int getIndex()
    {
        return index;
    }

    @Override
    public Color getColor()
    {
        return color;
    }
}
