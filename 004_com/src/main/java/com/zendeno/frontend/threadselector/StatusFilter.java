/*
 * Color swatch for a thread-status choice: setStatus maps each listed status to one ColorSource
 * color and maps ALL to the whole palette.
 */
package com.zendeno.frontend.threadselector;

import com.app.ui.ColorSwatchIcon;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.model.ColorSource;

import java.awt.Color;

/**
 * Color icon for a ThreadStatus2. ALL shows all four status colors together.
 */
public class StatusFilter extends ColorSwatchIcon
{
    public StatusFilter()
    {
        // Starts with no color; a swatch appears only after setStatus has been called.
        super(null);
    }

    /**
     * Swatch order used for ALL; the same four constants are used singly below.
     */
    private static final Color[] PALETTE = { ColorSource.NET_IO_COLOR, ColorSource.BLOCKED_COLOR, ColorSource.WAITING_COLOR, ColorSource.RUNNABLE_COLOR };

    public void setStatus(ThreadStatus2 status)
    {
        // A status without a case here leaves the previous color or colors in place.
        switch (status)
        {
            case ALL: setColors(PALETTE); break;
            case RUNNING: setColor(ColorSource.RUNNABLE_COLOR); break;
            case SLEEPING: setColor(ColorSource.WAITING_COLOR); break;
            case BLOCKING: setColor(ColorSource.BLOCKED_COLOR); break;
            case NET_IO: setColor(ColorSource.NET_IO_COLOR); break;
        }
    }
}
