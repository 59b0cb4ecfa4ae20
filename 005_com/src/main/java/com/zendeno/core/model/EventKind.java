package com.zendeno.core.model;

import com.zendeno.core.CoreMessages;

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
    BLOCKED(1, CoreMessages.getString("monitor.type.blocked"), BLOCKED_COLOR),  // 正忙（排队）

    /**
     * Identifies a monitor profile entry for a waiting thread
     */
    WAITING(2, CoreMessages.getString("monitor.type.waiting"), WAITING_COLOR),

    PARKED(3, CoreMessages.getString("monitor.type.parked"), WAITING_COLOR);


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
