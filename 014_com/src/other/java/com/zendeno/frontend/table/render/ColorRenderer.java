package com.zendeno.frontend.table.render;

import com.welneria.framework.gui.TableSupport;
import com.zendeno.core.model.ColorSource;

import java.awt.Color;

public class ColorRenderer extends TableSupport.ColorSwatchRenderer
{
    /**
     * Every value in this column must implement ColorSource, or this cast throws ClassCastException.
     */
    @Override
    protected Color getColor(Object value)
    {
        return ((ColorSource) value).getColor();
    }

    @Override
    protected boolean getIconInset()
    {
        return true;
    }
}
