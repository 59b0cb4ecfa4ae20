package com.zendeno.frontend.table.render;

import com.welneria.framework.gui.TableSupport;
import com.zendeno.core.calltree.Colored;

import java.awt.Color;

public class ColorRenderer extends TableSupport.ColorSwatchRenderer
{
    /**
     * Every value in this column must implement Colored, or this cast throws ClassCastException.
     */
    @Override
    protected Color getColor(Object value)
    {
        return ((Colored) value).getColor();
    }

    @Override
    protected boolean getIconInset()
    {
        return true;
    }
}
