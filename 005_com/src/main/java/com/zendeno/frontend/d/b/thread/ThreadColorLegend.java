package com.zendeno.frontend.d.b.thread;

import com.welneria.framework.gui.ColorSwatchIcon;
import com.zendeno.core.model.ThreadState;

import java.awt.Color;

/**
 * An icon showing the color of a thread state.
 */
public class ThreadColorLegend extends ColorSwatchIcon {

    /**
     * Swatch whose fill color follows a thread state's color.
     */
    public ThreadColorLegend(Color color, Color edge) {
        super(color, edge);
    }

    public void setFromStatus(ThreadState status) {
        setColor(status.getColor());
    }
}
