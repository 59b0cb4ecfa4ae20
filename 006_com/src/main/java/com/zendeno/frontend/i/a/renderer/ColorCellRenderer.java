/*
 * Cell renderer that reads each cell's colour from the value cast to ColoredItem and returns true
 * from isNullBlank.
 */
package com.zendeno.frontend.i.a.renderer;

import com.welneria.framework.gui.ColorLabelCellRenderer;
import com.zendeno.core.model.ColoredItem;

import java.awt.Color;

public class ColorCellRenderer extends ColorLabelCellRenderer
{
    @Override
    protected Color getColor(Object value)
    {
        return ((ColoredItem) value).getColor();
    }

    @Override
    protected boolean isNullBlank()
    {
        return true;
    }
}
