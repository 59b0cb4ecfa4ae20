/*
 * Swatch icon whose color follows the thread state chosen in a status chooser; the all-states
 * choice shows the four state colors together.
 */
package com.zendeno.frontend.d.b.thread;

import com.welneria.framework.gui.ColorSwatchIcon;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.model.ColorSource;

import java.awt.Color;

public class ThreadStatusLegend extends ColorSwatchIcon {

    public ThreadStatusLegend() {
        super(null, labelForeground);
    }

    /**
     * Colors shown for ALL, in this order: network I/O, blocked, waiting, runnable.
     */
    private static final Color[] STATUS_COLORS = {
        ColorSource.NET_IO_COLOR,
        ColorSource.BLOCKED_COLOR,
        ColorSource.WAITING_COLOR,
        ColorSource.RUNNABLE_COLOR
    };


    public void setStatus(CallTreeScope status) {
        switch (status) {
            case RUNNING:
                setColor(ColorSource.RUNNABLE_COLOR);
                break;
            case SLEEPING:
                setColor(ColorSource.WAITING_COLOR);
                break;
            case BLOCKING:
                setColor(ColorSource.BLOCKED_COLOR);
                break;
            case NET_IO:
                setColor(ColorSource.NET_IO_COLOR);
                break;
            case ALL:
                setColors(STATUS_COLORS);
                break;
            // Any other scope leaves the previous color in place.
            default:
                break;
        }
    }

}
