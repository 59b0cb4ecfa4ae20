/*
 * Colours each table cell with the colour of its `ColoredEntry` value.
 */
package com.zendeno.frontend.ui.views;

import com.toolkit.gui.util.TableRenderers;
import com.zendeno.core.data.ColoredEntry;

import java.awt.Color;

public class ColorValueRenderer extends TableRenderers.ColorRenderer
{
    protected Color getColor(Object e)
    {
        return  ((ColoredEntry) e).getColor();
    }

}
