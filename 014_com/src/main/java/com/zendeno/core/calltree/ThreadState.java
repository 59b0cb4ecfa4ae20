/*
 * Names the two contention states a monitor entry can record (blocked and waiting), each with a
 * numeric code for storage, a display label returned by toString, and a color.
 */
package com.zendeno.core.calltree;

import com.zendeno.core.model.ColorSource;

import java.awt.Color;

public enum ThreadState implements ColorSource
{
    BLOCKED(1, "Blocked", BLOCKED_COLOR),
    WAITING(2, "Waiting", WAITING_COLOR);

    private int code;
    private String label;
    private Color color;

    /**
     * Codes 1 and 2 map to BLOCKED and WAITING. Any other code falls back to WAITING rather than
     * failing.
     */
    public static ThreadState fromCode(int code)
    {
        for (ThreadState type : values())
        {
            if (type.getCode() == code)
            {
                return type;
            }
        }
        return WAITING;
    }

    ThreadState(int code, String label, Color color)
    {
        this.code = code;
        this.label = label;
        this.color = color;
    }

    public int getCode()
    {
        return code;
    }

    @Override
    public Color getColor()
    {
        return color;
    }

    @Override
    public String toString()
    {
        return label;
    }
}
