/*
 * Supplies the color the inherited renderer draws by casting the cell value to ColorPalette and
 * returning its color.
 */
package com.zendeno.frontend.monitors;

import com.app.ui.TableRenderers;
import com.zendeno.core.model.ColorPalette;

import java.awt.Color;

public class ThreadColorRenderer extends TableRenderers.ColorSwatchRenderer
{
    protected Color colorOf(Object val)
    {
        ColorPalette cp = (ColorPalette)val;
        return cp.getColor();
    }
}
