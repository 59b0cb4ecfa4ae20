package com.zendeno.frontend.threads.selector;

import com.welneria.framework.gui.ColorSwatchIcon;
import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.core.model.ColoredItem;

import java.awt.Color;

/**
 * Swatch colored for a thread state; ALL shows a gradient of all four colors.
 */
public class ThreadStatusPainter extends ColorSwatchIcon {

    public ThreadStatusPainter(Color fill, Color border) {
        super(fill, border);
    }

    private static final Color[] STATUS_COLORS = {
        ColoredItem.NET_IO_COLOR,
        ColoredItem.BLOCKING_COLOR,
        ColoredItem.SLEEPING_COLOR,
        ColoredItem.RUNNING_COLOR
    };

    public void setStatus(ThreadState status) {
        // A null status throws NullPointerException in the switch.
        switch(status) {
            case ALL: {
                setGradientColors(STATUS_COLORS);
                break;
            }
            case RUNNING: {
                setFillColor(ColoredItem.RUNNING_COLOR);
                break;
            }
            case SLEEPING: {
                setFillColor(ColoredItem.SLEEPING_COLOR);
                break;
            }
            case BLOCKING: {
                setFillColor(ColoredItem.BLOCKING_COLOR);
                break;
            }
            case NET_IO: {
                setFillColor(ColoredItem.NET_IO_COLOR);
                break;
            }
        }
    }
}
