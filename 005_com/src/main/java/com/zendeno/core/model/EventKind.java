package com.zendeno.core.model;

import com.zendeno.core.Messages2;

import java.awt.Color;

/**
 * A basic monitor state
 *
 */
public enum EventKind implements ColorSource
{
    /**
     * Identifies a monitor profile entry for a blocked thread
     */
    BLOCKED(1, Messages2.getString("monitor.type.blocked"), MONITOR_BLOCKED),  // 正忙（排队）

    /**
     * Identifies a monitor profile entry for a waiting thread
     */
    WAITING(2, Messages2.getString("monitor.type.waiting"), MONITOR_WAITING),

    PARKED(3, Messages2.getString("monitor.type.parked"), MONITOR_PARKED);


    /**
     * The code is the wire value read by TimedNode and written back by writeTo.
     */
    private final int code;
    private final String label;
    private final Color color;


    /**
     * Any code that matches no constant becomes WAITING. MonitorUsageStats then records such
     * events as waits.
     */
    public static EventKind fromCode(int code)
    {
        for (EventKind kind : values()) {
            if (kind.getCode() == code)
                return kind;
        }
        return WAITING;   // 默认返回 WAITING
    }


    EventKind(int code, String label, Color color)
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
