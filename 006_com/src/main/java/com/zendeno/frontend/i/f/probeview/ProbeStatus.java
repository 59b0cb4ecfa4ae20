/*
 * ThreadStateType value that pairs a label, a display color and an index, with no setters. IDLE is
 * a shared instance labelled "Idle", shown in orange, with index 0.
 */
package com.zendeno.frontend.i.f.probeview;

import com.zendeno.core.model.ColoredItem;
import com.zendeno.core.model.ThreadStateType;

import java.awt.Color;

public class ProbeStatus implements ThreadStateType
{
    public static final ProbeStatus IDLE = new ProbeStatus("Idle", ColoredItem.ORANGE, 0);

    private String label;
    private int level;
    private Color color;

    public ProbeStatus(String label, Color color, int level)
    {
        this.label = label;
        this.level = level;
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
        // Reports the level passed to the constructor.
        return level;
    }

    @Override
    public Color getDisplayColor()
    {
        return color;
    }
}
