package com.zendeno.frontend.threadselector;

import com.app.ui.ColorSwatchIcon;
import com.zendeno.core.comm.request.ThreadStatusInfo;
import com.zendeno.core.events.ThreadColors;

import java.awt.Color;

/**
 * Color icon for a ThreadStatusInfo. ALL shows all four status colors together.
 */
public class StatusFilter extends ColorSwatchIcon
{
    public StatusFilter()
    {
        super(null, DEFAULT_LINE_COLOR);
    }

    private static final Color[] PALETTE = { ThreadColors.NET_IO_COLOR, ThreadColors.BLOCKING_COLOR, ThreadColors.SLEEPING_COLOR, ThreadColors.RUNNING_COLOR };

    public void setStatus(ThreadStatusInfo status)
    {
        // Statuses not listed keep the previous colors. A null status throws NullPointerException.
        switch (status)
        {
            case ALL: setColors(PALETTE); break;
            case RUNNING: setColor(ThreadColors.RUNNING_COLOR); break;
            case SLEEPING: setColor(ThreadColors.SLEEPING_COLOR); break;
            case BLOCKING: setColor(ThreadColors.BLOCKING_COLOR); break;
            case NET_IO: setColor(ThreadColors.NET_IO_COLOR); break;
        }
    }
}
