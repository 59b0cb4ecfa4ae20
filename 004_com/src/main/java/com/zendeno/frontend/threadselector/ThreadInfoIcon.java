/*
 * Color swatch with a fixed outline whose fill comes from a thread status's getColor, letting a
 * ThreadDisplay row show that thread's state.
 */
package com.zendeno.frontend.threadselector;

import com.app.ui.ColorSwatchIcon;
import com.zendeno.core.heap2.ThreadStatus2;

import java.awt.Color;

public class ThreadInfoIcon extends ColorSwatchIcon
{
    public ThreadInfoIcon(Color color, Color line)
    {
        super(color, line);
    }

    public void setThreadInfo(ThreadStatus2 info)
    {
        setColor(info.getColor());
    }
}
