/*
 * Swatch icon whose colors follow a ThreadState. ALL shows the four state colors together, and
 * each other state handled in setStatus shows one color.
 */
package com.zendeno.frontend.threads.selector;

import com.welneria.framework.gui.ColorSwatchIcon;
import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.core.model.ColorSource;

import java.awt.Color;

public class ThreadStatusPainter extends ColorSwatchIcon {

    public ThreadStatusPainter(Color fill, Color border) {
        super(fill, border);
    }

    /**
     * This array is passed in this order to setColors for the ALL state.
     */
    private static final Color[] STATUS_COLORS = {
        ColorSource.NET_IO_COLOR,
        ColorSource.BLOCKED_COLOR,
        ColorSource.WAITING_COLOR,
        ColorSource.RUNNABLE_COLOR
    };

    public void setStatus(ThreadState status) {
        // States not listed here keep the previous colors. A null status throws
        // NullPointerException at the switch.
        switch(status) {
            case ALL: {
                setColors(STATUS_COLORS);
                break;
            }
            case RUNNING: {
                setColor(ColorSource.RUNNABLE_COLOR);
                break;
            }
            case SLEEPING: {
                setColor(ColorSource.WAITING_COLOR);
                break;
            }
            case BLOCKING: {
                setColor(ColorSource.BLOCKED_COLOR);
                break;
            }
            case NET_IO: {
                setColor(ColorSource.NET_IO_COLOR);
                break;
            }
        }
    }
}
